/*
 * Holds the users array that UsersGetProcedure.fetchUsers fills; the array is null when no cursor
 * or result set was parsed and empty when no rows matched.
 */
package cl.pelnorex.imserver.db;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Resultado del procedimiento que obtiene una lista de usuarios.
 */
@SuppressWarnings("JavaDoc")
@XmlType(name = "UsersGetResult")
public final class UsersGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1;

    private UsersGetUser[] users;

    public final UsersGetUser[] getUsers() {
        return users;
    }

    public final void setUsers(final UsersGetUser[] users) {
        this.users = users;
    }
}
