/*
 * Runs the imserver$users_get stored procedure and turns its rows into a UsersGetResult holding an
 * array of UsersGetUser. fetchUsers picks the call shape from the JDBC URL of the connection.
 * Oracle and PostgreSQL get a fifth OUT parameter that is read back as a cursor. Any other URL
 * gets a four-argument call whose first returned result set holds the users. In every branch the
 * statement comes from ProcedureBase.prepareCall and is closed in a finally block, while
 * parseUsers reads the cursor by column name and closes it.
 */
package cl.pelnorex.imserver.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Obtiene una lista filtrada de usuarios desde la base de datos.
 */
@SuppressWarnings("JavaDoc")
public final class UsersGetProcedure extends ProcedureBase {

    /**
     * Obtiene una lista de usuarios filtrada por los criterios entregados como
     * argumentos.
     *
     * @param connection   Conexi&oacute;n a la base de datos.
     * @param type         Tipo de b\u00fasqueda a realizar.
     * @param integer      B\u00fasqueda por n\u00famero entero, la que
     *                     puede ser <code>null</code> si no corresponde.
     * @param text         Filtro de usuarios a buscar.
     * @param pageIndex    \u00cdndice de la p\u00e1gina requerida.
     * @return Objeto con la lista de usuarios encontrados.
     */
    public static UsersGetResult fetchUsers(final Connection connection,
                                            final String type,
                                            final Integer integer,
                                            final String text,
                                            final Integer pageIndex)
            throws SQLException {

        final String protocol, sql;
        final CallableStatement statement;
        final UsersGetResult result;

        result = new UsersGetResult();
        // The database is told apart only by this URL prefix: jdbc:oracle: and jdbc:postgresql:
        // take the first two branches, and any other prefix falls to the last one.
        protocol = connection.getMetaData().getURL();

        if (protocol.startsWith("jdbc:oracle:")) {

            sql = "{call imserver$users_get(?,?,?,?,?)}";

            statement = prepareCall(connection, sql);
            try {
                statement.setString(1, type);
                // setObject with Types.INTEGER binds a null integer or pageIndex as SQL NULL
                // instead of failing on unboxing, the same in all three branches.
                statement.setObject(2, integer, Types.INTEGER);
                statement.setString(3, text);
                statement.setObject(4, pageIndex, Types.INTEGER);
                // The OUT parameter must be registered before execute so that index 5 can be read
                // back as a ResultSet afterwards.
                statement.registerOutParameter(5, -10); // ORACLE-CURSOR
                statement.execute();
                // parseUsers closes the cursor it receives, and the finally block closes the
                // statement even when binding, execution or parsing throws.
                result.setUsers(parseUsers((ResultSet) statement.getObject(5)));
            } finally {
                statement.close();
            }
        } else if (protocol.startsWith("jdbc:postgresql:")) {

            sql = "{call imserver$users_get(?,?,?,?,?)}";

            statement = prepareCall(connection, sql);
            try {
                statement.setString(1, type);
                statement.setObject(2, integer, Types.INTEGER);
                statement.setString(3, text);
                statement.setObject(4, pageIndex, Types.INTEGER);
                // The binding matches the Oracle branch; only the registered OUT type differs, so
                // both branches reach the same parseUsers call.
                statement.registerOutParameter(5, Types.OTHER); // PG-REFCURSOR
                statement.execute();
                result.setUsers(parseUsers((ResultSet) statement.getObject(5)));
            } finally {
                statement.close();
            }
        } else {

            // With no OUT cursor the rows must come back as an ordinary result set, so only four
            // parameters are bound.
            sql = "{call imserver$users_get(?,?,?,?)}";

            statement = prepareCall(connection, sql);
            try {
                statement.setString(1, type);
                statement.setObject(2, integer, Types.INTEGER);
                statement.setString(3, text);
                statement.setObject(4, pageIndex, Types.INTEGER);

                boolean isResultSet;
                ResultSet resultSet;
                // Starting at 0 rather than -1 keeps the loop running when execute reports an
                // update count first.
                int updateCount = 0;

                isResultSet = statement.execute();
                // The loop ends only when there is no current result set and getUpdateCount has
                // returned -1, so every result the call produces is consumed.
                while (isResultSet || updateCount != -1) {
                    if (isResultSet) {
                        // Only the first result set is parsed into users; later ones are closed
                        // unread. If no result set arrives at all, getUsers stays null.
                        if (result.getUsers() == null) {
                            // Primer resultset: usuarios encontrados
                            result.setUsers(parseUsers(statement.getResultSet()));
                        } else {
                            if ((resultSet = statement.getResultSet()) != null) {
                                resultSet.close();
                            }
                        }
                    } else {
                        updateCount = statement.getUpdateCount();
                    }
                    // Moves to the next result; in JDBC this also closes the current ResultSet.
                    isResultSet = statement.getMoreResults();
                }
            } finally {
                statement.close();
            }
        }
        return result;
    }

    /**
     * Convierte el cursor indicado en un arreglo de usuarios.
     *
     * @param resultSet Cursor con los usuarios encontrados.
     * @return Lista de usuarios encontrados, o <code>null</code> si el cursor
     * es <code>null</code>.
     * @throws SQLException Error al obtener datos del cursor.
     */
    private static UsersGetUser[] parseUsers(final ResultSet resultSet)
            throws SQLException {

        final List<UsersGetUser> users;
        UsersGetUser user;
        int userCode, givenNames, fatherName, motherName, address, commune,
                city, country, position, phone1, fax, email, domain;

        // A null cursor gives a null array rather than an empty one, which keeps "no cursor" apart
        // from "no rows".
        if (resultSet == null) {
            return null;
        }
        try {
            // Column positions are looked up once by name before the row loop; a missing column
            // throws SQLException here, and the finally block still closes the cursor.
            userCode = resultSet.findColumn("USER_CODE");
            givenNames = resultSet.findColumn("GIVEN_NAMES");
            fatherName = resultSet.findColumn("FATHER_NAME");
            motherName = resultSet.findColumn("MOTHER_NAME");
            address = resultSet.findColumn("ADDRESS");
            commune = resultSet.findColumn("COMMUNE");
            city = resultSet.findColumn("CITY");
            country = resultSet.findColumn("COUNTRY");
            position = resultSet.findColumn("POSITION");
            phone1 = resultSet.findColumn("PHONE1");
            fax = resultSet.findColumn("FAX");
            email = resultSet.findColumn("EMAIL");
            domain = resultSet.findColumn("DOMAIN");
            users = new ArrayList<UsersGetUser>();
            // Each row becomes one UsersGetUser in cursor order, and all thirteen columns are read
            // as strings, so SQL NULL stays null.
            while (resultSet.next()) {
                user = new UsersGetUser();
                user.setUserCode(resultSet.getString(userCode));
                user.setGivenNames(resultSet.getString(givenNames));
                user.setFatherName(resultSet.getString(fatherName));
                user.setMotherName(resultSet.getString(motherName));
                user.setAddress(resultSet.getString(address));
                user.setCommune(resultSet.getString(commune));
                user.setCity(resultSet.getString(city));
                user.setCountry(resultSet.getString(country));
                user.setPosition(resultSet.getString(position));
                user.setPhone1(resultSet.getString(phone1));
                user.setFax(resultSet.getString(fax));
                user.setEmail(resultSet.getString(email));
                user.setDomain(resultSet.getString(domain));
                users.add(user);
            }
        } finally {
            resultSet.close();
        }
        // With no rows the result is an array of length 0; with three rows it has length 3, in the
        // order the rows were read.
        return users.toArray(new UsersGetUser[users.size()]);
    }
}
