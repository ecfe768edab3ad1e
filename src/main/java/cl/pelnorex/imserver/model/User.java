package cl.pelnorex.imserver.model;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.backup.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Represents a single user of an IM application.
 */
public final class User {


  /**
   * The server application that owns this user object.
   */
  private final ServerApp app;
  
  
  /**
   * The unique user-name.
   */
  private String userName;
  
  
  /**
   * The user's given names.
   */
  private String givenNames;
 
  
  /**
   * The user's father last name.
   */
  private String fatherName;
  
  
  /**
   * The user's mother last name.
   */
  private String motherName;
  
  
  /**
   * The user's company name.
   */
  private String companyName;
  
  
  /**
   * The user's job title.
   */
  private String jobTitle;
  
  
  /**
   * The user's work address (street).
   */
  private String workStreet;
  
  
  /**
   * The user's work address (sector).
   */
  private String workCounty;
  
  
  /**
   * The user's work address (city).
   */
  private String workCity;
  
  
  /**
   * The user's work address (region).
   */
  private String workCountry;
  
  
  /**
   * The user's work phone number.
   */
  private String workPhone;
  
  
  /**
   * The user's work fax number.
   */
  private String workFax;
  
  
  /**
   * The user's e-mail address.
   */
  private String email;

  
  /**
   * If true, users that are not in any of this user's contact groups
   * are treated as blocked.
   */
  private boolean contactsOnly;
  
  
  /**
   * The type of change made to this user, since the last snapshot was taken.
   */
  private ItemState status;

  
  /**
   * The current state of the user's availability.
   */
  private UserState presence;

  
  /**
   * The privacy level set by this user.
   */
  private PrivacyLevel privacy;


  /**
   * The IDs of the users directly blocked by this user.
   */
  private final Set<String> blockedIds;
  
  
  /**
   * The contact groups of this user.
   */
  private final GroupRegistry groups;


  /**
   * If a user is currently connected, then this field is set to the 
   * client-service that the user is currently using.   Otherwise, this 
   * field is set to null.
   */
  private ClientService service;


	
  /**
   * Creates a new, empty User object.
   */
  public User(ServerApp app) {
    // userName stays null until it is set, and addBlocked, isBlocked and canSee call
    // userName.equals, so it must be set before they are used. The defaults here (contactsOnly
    // false, privacy NONE) must match what toXml omits.
    this.app = app;
    this.status = ItemState.NEW;
    this.presence = UserState.OFFLINE;
    this.privacy = PrivacyLevel.NONE;
    this.groups = new GroupRegistry(app);
    this.blockedIds = new HashSet<String>();
  }


  
  /**
   * Returns a local registry containing the contact groups of this user.
   */
  public final GroupRegistry getGroups() {
    return groups;
  }
  
  
  
  /**
   * Returns the client-service that this user is currently connected to,
   * or null if the user is currently disconnected.
   */
  public final ClientService getService() {
    return service;
  }
  
  
  
  /**
   * Sets the client-service that this user is connected to.  Pass
   * a null value if the user is NOT connected (or is disconnected).<p>
   * 
   * @param service  the service that the user is connected to, or null
   * if the user is offline.
   * 
   * @see #getService()
   */
  public final void setService(ClientService service) {
    this.service = service;
  }

  
  
  /**
   * Returns the user name used to access the application (as provided 
   * by the user).
   */
  public final String getUserName() {
    return userName;
  }
  
  
  
  /**
   * Changes the user name (also called "login") that is used to access 
   * the application.
   * 
   * @param newUserName  the new user name.
   * 
   * @see #getUserName()
   */
  public final void setUserName(String newUserName) {
    this.userName = newUserName;
  }

  
  
  /**
   * Gets the user's first/given names.
   */
  public final String getGivenNames() {
    return givenNames;
  }
  
  
  
  /**
   * Sets the user's given names.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param newGivenNames  the user's new given names.  Set to null
   * to indicate that <i>no</i> names have been provided.
   */
  public final void setGivenNames(String newGivenNames) {
    this.givenNames = Utils.toTitleCase(newGivenNames);
  }

  
  
  /**
   * Returns the user's first/father last names.
   */
  public final String getFatherName() {
    return fatherName;
  }
    
  
  
  /**
   * Sets the user's father last name.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param fatherName  the name to set.  Set to null to indicate
   *        that the father's name has not been provided.
   */
  public final void setFatherName(String fatherName) {
    this.fatherName = Utils.toTitleCase(fatherName);
  }

  
  
  /**
   * Returns the user's mother last name.
   */
  public final String getMotherName() {
    return motherName;
  }
  
  
  
  /**
   * Sets the user's mother last name.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param motherName  the name to set.  Set to null to indicate
   *        that the mother's name has not been provided.
   */
  public final void setMotherName(String motherName) {
    this.motherName = Utils.toTitleCase(motherName);
  }

  
  
  /**
   * Gets the user's company name.
   */
  public final String getCompanyName() {
    return companyName;
  }
  
  
  
  /**
   * Sets the user's company name.
   * 
   * @param companyName  the name to set.  Set to null to indicate
   *        that the company name has not been provided.
   */
  public final void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  
  
  /**
   * Gets the user's job title.
   */
  public final String getJobTitle() {
    return jobTitle;
  }
  

  
  /**
   * Sets the user's job title.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param newJobTitle  the user's new job title.  Set to null
   * to indicate that <i>no</i> job title has been provided.
   */
  public final void setJobTitle(String newJobTitle) {
    this.jobTitle = Utils.toTitleCase(newJobTitle);
  }
  
  
  
  /**
   * Gets the user's work street.
   */
  public final String getWorkStreet() {
    return workStreet;
  }
  
  
  
  /**
   * Sets the user's work street.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param newWorkStreet  the user's new street address.  Set to null
   * to indicate that <i>no</i> street has been provided.
   */
  public final void setWorkStreet(String newWorkStreet) {
    this.workStreet = Utils.toTitleCase(newWorkStreet);
  }
  
  
  
  /**
   * Gets the user's work county.
   */
  public final String getWorkCounty() {
    return workCounty;
  }
  
  
  
  /**
   * Sets the user's work county.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param newWorkCounty  the user's new county.  Set to null
   * to indicate that <i>no</i> county has been provided.
   */
  public final void setWorkCounty(String newWorkCounty) {
    this.workCounty = Utils.toTitleCase(newWorkCounty);
  }
  
  
  
  /**
   * Gets the user's work city.
   */
  public final String getWorkCity() {
    return workCity;
  }
  
  
  
  /**
   * Sets the user's work city.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param newWorkCity  the user's new city.  Set to null
   * to indicate that <i>no</i> city has been provided.
   */
  public final void setWorkCity(String newWorkCity) {
    this.workCity = Utils.toTitleCase(newWorkCity);
  }
  
  
  
  /**
   * Gets the user's work country.
   */
  public final String getWorkCountry() {
    return workCountry;
  }
  
  
  
  /**
   * Sets the user's work country.
   * <p>
   * To enforce consistency, this method will transform the input 
   * string to {@link Utils#toTitleCase(String) title-case}.
   * 
   * @param newWorkCountry  the user's new country.  Set to null
   * to indicate that <i>no</i> country has been provided.
   */
  public final void setWorkCountry(String newWorkCountry) {
    this.workCountry = Utils.toTitleCase(newWorkCountry);
  }
  
  
  
  /**
   * Gets the user's work phone number.
   */
  public final String getWorkPhone() {
    return workPhone;
  }
  
  
  
  /**
   * Sets the user's work phone number.
   * 
   * @param newWorkPhone  the user's new work phone number.  Set to null
   * to indicate that <i>no</i> phone number has been provided.
   */
  public final void setWorkPhone(String newWorkPhone) {
    this.workPhone = newWorkPhone;
  }
  
  
  
  /**
   * Gets the user's work fax number.
   */
  public final String getWorkFax() {
    return workFax;
  }
  
  
  
  /**
   * Sets the user's work fax number.
   * 
   * @param newWorkFax  the user's new work fax number.  Set to null
   * to indicate that <i>no</i> fax number has been provided.
   */
  public final void setWorkFax(String newWorkFax) {
    this.workFax = newWorkFax;
  }

  
  
  /**
   * Gets the user's e-mail address.
   */
  public final String getEmail() {
    return email;
  }
  
  
  
  /**
   * Sets the user's e-mail address.
   * 
   * @param email  the user's new e-mail address.  Set to null
   * to indicate that <i>no</i> e-mail address has been provided.
   */
  public final void setEmail(String email) {
    this.email = email;
  }

  
  
  /**
   * If this method is called with a value of <code>true</code>, users 
   * that are not contacts of this user are treated as blocked.
   * 
   * @param contactsOnly  if true, only contacts of this user are 
   *        not blocked.
   */
  public final void setContactsOnly(boolean contactsOnly) {
    this.contactsOnly = contactsOnly;
  }

 
  
  /**
   * Returns the type of change made to this user, since the last 
   * snapshot was taken.
   * 
   * @see #setStatus(ItemState)
   */
  public final ItemState getStatus() {
    return status;
  }



  /**
   * Marks this item with a new status.
   * 
   * @param newStatus  the new status.  
   * 
   * @see #getStatus()
   */
  public final void setStatus(ItemState newStatus) {
    this.status = newStatus;
  }
  
  
  
  /**
   * Returns the current state of this user's presence.
   */
  public final UserState getPresence() {
    return presence;
  }



  /**
   * Sets the current availability of this user for interaction (messages,
   * sending files, etc)
   * 
   * @param presence  the new state.
   */
  public final void setPresence(UserState presence) {
    this.presence = presence;
  }
  
  
  
  /**
   * Sets the current privacy-level defined by this user.
   */
  public final void setPrivacy(PrivacyLevel privacy) {
    this.privacy = privacy;
  }
  
  
  
  /**
   * Enters the specified user-ID into the list of blocked users.
   * <p>
   * If the specified ID is the same as this user's ID, this method 
   * has no effect.
   * 
   * @param userId  the ID of the user to be blocked.
   */
  public final void addBlocked(String userId) {
    // Blocking oneself is ignored, and the set makes a repeated ID a no-op.
    if (!userName.equals(userId)) {
      blockedIds.add(userId);
    }
  }

  
  
  /**
   * Removes the specified user-ID from the list of blocked users. 
   * 
   * @param userId  the ID of the user to remove.
   */
  public final void removeBlocked(String userId) {
    blockedIds.remove(userId);
  }

  
  
  /**
   * Returns true if the specified user is "blocked" by this user.
   * <p> 
   * A user is blocked if:<ul>
   *  <li>The {@link #contactsOnly} property is set and that other user IS NOT
   *      contact of this user, OR
   *  <li>That other user has been directly blocked by this user.
   * </ul>
   * 
   * @param userId  the ID of the user to test.
   * 
   * @return true if the specified user is "blocked" by this user.
   */
  public final boolean isBlocked(String userId) {
    // Checks run in priority order: self is never blocked, and a direct block always wins. Only
    // after that does contactsOnly apply, where membership in any group unblocks.
    if (userName.equals(userId)) {
      return false;  // cannot block self!
    }
    else if (blockedIds.contains(userId)) {
      return true;
    }
    else if (!contactsOnly) {
      return false;
    }
    else if (isInAnyGroup(userId)) {
      return false;
    }
    else {
      return true;
    }
  }
  

  
  /**
   * Returns the presence of this user, as seen by another user.
   * 
   * @param userId  the ID of the user for which the presence must be returned.
   * 
   * @return the presence, which could be different than the actual presence
   *         of this user, if the specified "userId" user has been blocked by 
   *         this user.
   */
  public final UserState presenceFor(String userId) {
    // A blocked viewer sees OFFLINE, so blocking hides the real presence.
    if (isBlocked(userId)) {
      return UserState.OFFLINE;
    }
    else {
      return presence;
    }
  } // presenceFor()
  
  

  /**
   * Returns the name of this user in friendly format: "LastFather [LastMother], 
   * FirstNames".  If no names are set, the user name is returned.
   */
  public final String displayName() {
    // Example with father A, mother B and given C: "A B, C". Mother B only gives "<?> B". Mother B
    // and given C give "<?> B, C". Given C only gives "C".
    String result = fatherName;
    if (motherName != null && !motherName.isEmpty()) {
      if (result == null || result.isEmpty()) {
        result = "<?> " + motherName;
      }
      else {
        result = result + " " + motherName;
      }
    }
    if (givenNames != null && !givenNames.isEmpty()) {
      if (result == null || result.isEmpty()) {
        result = givenNames;
      }
      else {
        result = result + ", " + givenNames;
      }
    }
    if (result == null || result.isEmpty()) {
      // This may still be null if userName was never set.
      result = userName;
    }
    return result;
  }
  
  
  
  /**
   * Returns true if the specified user belongs to one or more of this
   * user's contact groups.
   * 
   * @param userId  the ID of the user for which the membership must be 
   *   checked.
   * 
   * @return true if the specified user is a contact (of at least one group)
   *   of this user.
   */
  public final boolean isInAnyGroup(String userId) {
    // Scans every group, so the cost grows with the number of groups and contacts.
    for (ContactGroup cg: groups) {
      if (cg.containsContact(userId)) {
        return true;
      }
    }
    return false;
  }

  
  
  /**
   * Returns true if the specified user is allowed to see this user,
   * according to this user's privacy level.<p>
   * 
   * If this user has blocked the other user, then this method will always
   * return false (i.e. <i>cannot</i> see).<p>
   * 
   * @param userId  the ID of the user to test.
   * 
   * @see #isBlocked(String)
   */
  public final boolean canSee(String userId) {
    // Self-visibility and blocking are checked before privacy, so a blocked user is refused even
    // under ALL.
    if (userName.equals(userId)) {
      return true;
    }
    else if (isBlocked(userId)) {
      return false;
    }
    switch (privacy) {
      // NONE hides this user from everyone but itself, contacts included.
      case NONE:
        return false;
      
      case CONTACTS:
        return isInAnyGroup(userId);
      
      case ALL:
        return true;

      default:
        return false;
    }
  }
  
  
  
  /**
   * Merges the data in the "other" object to this object. Typically, 
   * the "other" object is a new snapshot that is different from the 
   * current object.<p>
   * 
   * This method overwrites the fields of this object with the values 
   * of the other object, and marks this object as MODIFIED if a non-null
   * value changed.  Contacts and blocked IDs of users that no longer 
   * exist are removed.<p>
   * 
   * @param other     the new object to compare with.
   * @param allUsers  a registry of all existing users.
   */
  public final void mergeFrom(User other, UserRegistry allUsers) {
    // Only the profile strings come from other. This object's user name, contactsOnly, privacy,
    // presence, service, groups and blocked IDs are kept, apart from the pruning below. The
    // setters reapply title case to the new values.
    this.setGivenNames(mergeField(this.givenNames, other.givenNames));
    this.setFatherName(mergeField(this.fatherName, other.fatherName));
    this.setMotherName(mergeField(this.motherName, other.motherName));
    this.companyName = mergeField(this.companyName, other.companyName);
    this.setJobTitle(mergeField(this.jobTitle, other.jobTitle));
    this.setWorkStreet(mergeField(this.workStreet, other.workStreet));
    this.setWorkCounty(mergeField(this.workCounty, other.workCounty));
    this.setWorkCity(mergeField(this.workCity, other.workCity));
    this.setWorkCountry(mergeField(this.workCountry, other.workCountry));
    this.workPhone = mergeField(this.workPhone, other.workPhone);
    this.workFax = mergeField(this.workFax, other.workFax);
    this.email = mergeField(this.email, other.email);
    // Drops contacts whose user no longer exists in allUsers.
    for (ContactGroup group: groups) {
      for (Iterator<String> it = group.iterator(); it.hasNext();) {
        if (!allUsers.contains(it.next())) {
          it.remove();
        }
      }
    }
    // Removal goes through the iterator, so the HashSet can be changed while it is being walked.
    for (Iterator<String> it = blockedIds.iterator(); it.hasNext();) {
      if (!allUsers.contains(it.next())) {
        it.remove();
      }
    }
  } // mergeFrom()



  /**
   * Compares the specified old and new string-values for equality, and sets 
   * the "status" of the current object to modified if the two values are different.
   */
  private String mergeField(String oldValue, String newValue) {
    // Only a change away from a non-null value counts. Null to "x" leaves status alone, while "x"
    // to null or "x" to "y" sets MODIFIED. Status is never reset here.
    if (oldValue != null && !oldValue.equals(newValue)) {
      this.status = ItemState.MODIFIED;
    }
    return newValue;
  } // mergeField()
  
  
  
  /**
   * Returns a single User instance, in XML form.
   */
  public final Node toXml(Document doc) {
    Node elem = doc.createElement("User");
    // UserName is written before the Blocked entries. fromXml relies on that order because
    // addBlocked compares against userName.
    Utils.appendTextElement(elem, "UserName", userName);
    Utils.appendTextElement(elem, "GivenNames", givenNames);
    Utils.appendTextElement(elem, "FatherName", fatherName);
    Utils.appendTextElement(elem, "MotherName", motherName);
    Utils.appendTextElement(elem, "CompanyName", companyName);
    Utils.appendTextElement(elem, "JobTitle", jobTitle);
    Utils.appendTextElement(elem, "WorkStreet", workStreet);
    Utils.appendTextElement(elem, "WorkCounty", workCounty);
    Utils.appendTextElement(elem, "WorkCity", workCity);
    Utils.appendTextElement(elem, "WorkCountry", workCountry);
    Utils.appendTextElement(elem, "WorkPhone", workPhone);
    Utils.appendTextElement(elem, "WorkFax", workFax);
    Utils.appendTextElement(elem, "Email", email);
    // Default values (false, NONE) are omitted. fromXml starts from the same defaults, so a round
    // trip keeps them.
    if (contactsOnly) {
      Utils.appendTextElement(elem, "ContactsOnly", "true");
    }
    if (privacy != PrivacyLevel.NONE) {
      Utils.appendTextElement(elem, "UserPrivacy", privacy.name());
    }
    List<String> list = new ArrayList<String>(blockedIds);
    // Sorting blocked IDs, and groups by title, makes the XML independent of hash order.
    Collections.sort(list);
    for (String s: list) {
      Utils.appendTextElement(elem, "Blocked", s);
    }
    List<ContactGroup> glist = groups.getAllGroups();
    Collections.sort(glist, new Comparator<ContactGroup>() {
      @Override
      public int compare(ContactGroup cg1, ContactGroup cg2) {
        return cg1.getTitle().compareTo(cg2.getTitle());
      }
    });
    for (ContactGroup cg: glist) {
      elem.appendChild(cg.toXml(doc));
    }
    return elem;
  } // toXml()



  /**
   * Creates a new User instance and copies data from the specified
   * XML element.
   */
  public static User fromXml(ServerApp app, Node parent) {
    User user = new User(app);
    for (Node elem = parent.getFirstChild(); elem != null; elem = elem.getNextSibling()) {
      // Text and other non-element nodes are skipped. Missing elements leave the constructor
      // defaults.
      if (elem.getNodeType() == Node.ELEMENT_NODE) {
        String name = elem.getNodeName();
        if ("UserName".equals(name)) {
          user.userName = elem.getTextContent();
        }
        else if ("GivenNames".equals(name)) {
          user.setGivenNames(elem.getTextContent());
        }
        else if ("FatherName".equals(name)) {
          user.setFatherName(elem.getTextContent());
        }
        else if ("MotherName".equals(name)) {
          user.setMotherName(elem.getTextContent());
        }
        else if ("CompanyName".equals(name)) {
          user.companyName = elem.getTextContent();
        }
        else if ("JobTitle".equals(name)) {
          user.setJobTitle(elem.getTextContent());
        }
        else if ("WorkStreet".equals(name)) {
          user.setWorkStreet(elem.getTextContent());
        }
        else if ("WorkCounty".equals(name)) {
          user.setWorkCounty(elem.getTextContent());
        }
        else if ("WorkCity".equals(name)) {
          user.setWorkCity(elem.getTextContent());
        }
        else if ("WorkCountry".equals(name)) {
          user.setWorkCountry(elem.getTextContent());
        }
        else if ("WorkPhone".equals(name)) {
          user.workPhone = elem.getTextContent();
        }
        else if ("WorkFax".equals(name)) {
          user.workFax = elem.getTextContent();
        }
        else if ("Email".equals(name)) {
          user.email = elem.getTextContent();
        }
        else if ("ContactsOnly".equals(name)) {
          // Any text other than "true" (case ignored) yields false.
          user.contactsOnly = Boolean.parseBoolean(elem.getTextContent());
        }
        else if ("UserPrivacy".equals(name)) {
          // Throws IllegalArgumentException for a name that is not a PrivacyLevel constant.
          user.privacy = PrivacyLevel.valueOf(elem.getTextContent());
        }
        else if ("Blocked".equals(name)) {
          // Needs UserName to have been read earlier, or userName is still null here.
          user.addBlocked(elem.getTextContent());
        }
        else if ("Group".equals(name)) {
          user.groups.replaceGroup(ContactGroup.fromXml(app, elem));
        }
        else {
          // Unknown elements are logged and skipped rather than being fatal.
          app.warning("Unknown user element: <" + name + ">");
        }
      }
    }
    return user;
  } // fromXml()


  
  /**
   * Sends the 'friendly name', plus current state information,
   * to all authorized contacts that are listening for presence events
   * of this user.
   */
  public final void writeTo(RequestContext ctx) throws Exception {
    // One message is reused for all recipients, so fields are rewritten before each send and the
    // order of the steps matters.
    LayoutMessage msg = new LayoutMessage();
    msg.setLayout(app.getLayout("IMS_USER"));
    msg.setInteger("PRIVACY", privacy.getId());
    msg.setInteger("CONTACTSONLY", contactsOnly ? 1 : 0);
    msg.setInteger("BLOCKED", 0);
    msg.setInteger("USERSTATE", presence.getId());
    msg.setString("COMPANYNAME", companyName);
    msg.setString("MOTHERNAME", motherName);
    msg.setString("FATHERNAME", fatherName);
    msg.setString("GIVENNAMES", givenNames);
    msg.setString("USERNAME", userName);
    // The real service ID goes only in the direct reply.
    msg.setString("SERVICEID", (service != null) ? service.getId() : "");
    
    if (ctx != null) {  // ctx may be null, in which case no reply is sent
      ctx.sendReply(msg);
    }
    
    msg.setString("SERVICEID", ""); // the service ID is not sent with multicasts
    for (User other: app.getUsers()) {
      // Recipients are other connected users who list this user in one of their groups. equals is
      // Object identity, since User does not override it.
      if (!this.equals(other) && other.service != null && other.isInAnyGroup(userName)) {
        // BLOCKED tells whether the recipient blocks this user. USERSTATE is this user's presence
        // as the recipient sees it, which is OFFLINE if this user blocks them.
        msg.setInteger("BLOCKED", other.isBlocked(userName) ? 1 : 0);
        msg.setInteger("USERSTATE", this.presenceFor(other.userName).getId());
        app.sendMulticast(other.service.getMcastName(), msg);
      }
    }
    
    // Restored because the contact loop left a per-recipient value in this field.
    msg.setInteger("USERSTATE", this.presence.getId());
    for (ChatSession session: app.getSessions().getAllSessions()) {
      if (session.getMembers().contains(userName)) {
        // Going offline ends this user's membership in each session instead of announcing the new
        // state there.
        if (presence == UserState.OFFLINE) {
          notifyEndSession(session);
        }
        else {
          app.sendMulticast(session.getMcastName(), msg);
        }
      }
    }
  } // writeTo()
  
  
  
	/**
   * Removes this user from a chat session.  This method will:<ol>
   *  <li> Notify the session members by sending an "IMC_ENDSESSION" 
   *       message to the session.
   *  <li> Remove this user from the session members.
   *  <li> If members remain, notify administrators that the session was 
   *       modified; otherwise remove the session, notify administrators 
   *       that it was deleted, and discard its file transfers.
   * </ol>
   *  
   * @param session  the IM session from which this user must be ended.
   */
  public final void notifyEndSession(ChatSession session) throws Exception {
    LayoutMessage msg = new LayoutMessage();
    msg.setLayout(app.getLayout("IMC_ENDSESSION"));
    msg.setString("MEMBERNAME", userName);
    msg.setString("SESSIONID", session.getId());
    
    // Members are notified before this user is removed from the session.
    app.sendMulticast(session.getMcastName(), msg);

    MemberRegistry members = session.getMembers();
    
    members.removeMember(userName);
    // When the last member leaves, the session is removed. Admins are told before its transfers
    // are discarded, and each transfer's temporary file is deleted.
    if (members.size() > 0) {
      session.notifyAdmins(EventType.MODIFIED);
    }
    else {
      app.getSessions().removeSession(session.getId());
      session.notifyAdmins(EventType.DELETED);
      for (FileTransfer f: session.getFiles()) {
        f.notifyAdmins(EventType.DELETED);
        f.discard();
      }
    }
  } // notifyEndSession()


} // class User
