/*
 * Serializable holder for one user row built by UsersGetProcedure.parseUsers and exposed to XML
 * binding through its getter and setter pairs. Each field is a String copied from the column of
 * the same meaning, USER_CODE into userCode and so on through DOMAIN into domain, so any field may
 * be null when its column was SQL NULL. The class keeps no rule linking its fields and does no
 * checking on what it stores.
 */
package cl.pelnorex.imserver.db;

import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Presenta informaci\u00f3n de un usuario obtenido desde la base de datos.
 */
@SuppressWarnings("JavaDoc")
@XmlType(name = "UsersGetUser")
public class UsersGetUser implements Serializable {

    /**
     * Kept fixed so that serialized instances stay compatible while the fields change only in
     * compatible ways.
     */
    private static final long serialVersionUID = 1;

    /**
     * Filled from USER_CODE through getString, so a numeric code arrives in its text form.
     */
    private String userCode;
    private String givenNames;
    private String fatherName;
    private String motherName;
    private String address;
    private String commune;
    private String city;
    private String country;
    private String position;
    private String phone1;
    private String fax;
    private String email;
    private String domain;

    /**
     * Getters and setters are final and store or return the reference as given, without
     * validation, so a subclass cannot change what XML binding reads.
     */
    public final String getUserCode() {
        return userCode;
    }

    public final void setUserCode(final String userCode) {
        this.userCode = userCode;
    }

    public final String getGivenNames() {
        return givenNames;
    }

    public final void setGivenNames(final String givenNames) {
        this.givenNames = givenNames;
    }

    public final String getFatherName() {
        return fatherName;
    }

    public final void setFatherName(final String fatherName) {
        this.fatherName = fatherName;
    }

    public final String getMotherName() {
        return motherName;
    }

    public final void setMotherName(final String motherName) {
        this.motherName = motherName;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(final String address) {
        this.address = address;
    }

    public final String getCommune() {
        return commune;
    }

    public final void setCommune(final String commune) {
        this.commune = commune;
    }

    public final String getCity() {
        return city;
    }

    public final void setCity(final String city) {
        this.city = city;
    }

    public final String getCountry() {
        return country;
    }

    public final void setCountry(final String country) {
        this.country = country;
    }

    public final String getPosition() {
        return position;
    }

    public final void setPosition(final String position) {
        this.position = position;
    }

    public final String getPhone1() {
        return phone1;
    }

    public final void setPhone1(final String phone1) {
        this.phone1 = phone1;
    }

    public final String getFax() {
        return fax;
    }

    public final void setFax(final String fax) {
        this.fax = fax;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(final String email) {
        this.email = email;
    }

    public final String getDomain() {
        return domain;
    }

    public final void setDomain(final String domain) {
        this.domain = domain;
    }
}
