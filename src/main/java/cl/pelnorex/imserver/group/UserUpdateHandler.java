/*
 * Applies an IMS_USER update from a client service to that service's user. CONTACTSONLY, USERSTATE
 * and PRIVACY are each optional: a null number means the field is absent and leaves that setting
 * alone. If none of the three is present, the request is echoed back unchanged. Otherwise the
 * user's data is written back through writeTo, and administrators receive EventType.MODIFIED.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.EventType;
import cl.pelnorex.imserver.model.PrivacyLevel;
import cl.pelnorex.imserver.model.User;
import cl.pelnorex.imserver.model.UserState;

import java.math.BigDecimal;

/**
 * Actualiza la informaci\u00f3n o el estado de un usuario.
 */
public final class UserUpdateHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public UserUpdateHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage user;
        final String serviceId;
        final ClientService client;
        final User clientUser;

        final BigDecimal contactsOnlyBigDecimal, stateBigDecimal, privacyBigDecimal;
        final int stateInteger, privacyInteger;
        final UserState userState;
        final PrivacyLevel privacyLevel;

        user = context.getLayoutMessage("IMS_USER");
        serviceId = user.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        clientUser = client.getUser();

        // Actualizar solo los campos presentes en el mensaje.
        contactsOnlyBigDecimal = user.getNumber("CONTACTSONLY");
        if (contactsOnlyBigDecimal != null) {
            // Any nonzero value turns contacts-only on; 0 turns it off.
            clientUser.setContactsOnly(contactsOnlyBigDecimal.intValue() != 0);
        }
        stateBigDecimal = user.getNumber("USERSTATE");
        if (stateBigDecimal != null) {
            // intValue drops any fraction, so 2.9 is looked up as state 2.
            stateInteger = stateBigDecimal.intValue();
            userState = UserState.fromId(stateInteger);
            // fromId returns null for an id with no state; any contacts-only change above has
            // already been applied when this throws.
            if (userState == null) {
                throw new AppException("El estado de usuario es inv\u00e1lido: " + stateInteger);
            }
            clientUser.setPresence(userState);
        }
        privacyBigDecimal = user.getNumber("PRIVACY");
        if (privacyBigDecimal != null) {
            privacyInteger = privacyBigDecimal.intValue();
            // Same truncation as for USERSTATE, and any contacts-only or state change above is
            // already applied if this id is rejected.
            privacyLevel = PrivacyLevel.fromId(privacyInteger);
            if (privacyLevel == null) {
                throw new AppException("La privacidad de usuario es inv\u00e1lida: " + privacyInteger);
            }
            clientUser.setPrivacy(privacyLevel);
        }
        // Uses the same absence test as above, so a message with all three fields null acts as a
        // plain read with no admin notice.
        if (contactsOnlyBigDecimal == null && stateBigDecimal == null && privacyBigDecimal == null) {
            context.sendReply(user);
        } else {
            clientUser.writeTo(context);

            // Notificar la modificaci\u00f3n del servicio.
            client.notifyAdmins(EventType.MODIFIED);
        }
    }
}
