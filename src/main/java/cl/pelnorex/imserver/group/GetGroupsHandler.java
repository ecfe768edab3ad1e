/*
 * Answers an IMS_GETGROUPS request by filling the request's repeating GROUPS field with the id and
 * title of each group belonging to the requesting service's user, then sending that same message
 * back. An unknown SERVICEID raises AppException before any field is written.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutField;
import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ContactGroup;

import java.util.List;

/**
 * Devuelve los t&iacute;tulos y los identificadores &uacute;nicos de todos los
 * grupos del men&uacute; de contactos del usuario del servicio que emiti&oacute;
 * el mensaje.
 */
public final class GetGroupsHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public GetGroupsHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage request;
        final String serviceId;
        final ClientService client;
        final LayoutField groupsField, groupIdField, groupTitleField;
        final List<ContactGroup> groups;
        final int max;

        request = context.getLayoutMessage("IMS_GETGROUPS");
        serviceId = request.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        // The three field descriptors are fetched once and then written per occurrence index
        // inside the loop.
        groupsField = request.getField("GROUPS");
        groupIdField = request.getField("GROUPID");
        groupTitleField = request.getField("GROUPTITLE");

        groups = client.getUser().getGroups().getAllGroups();
        // The layout fixes how many occurrences GROUPS can hold; groups beyond that count are not
        // sent.
        max = groupsField.getOccurs();
        for (int i = 0; i < max; ++i) {
            // Runs before the size check, so with 10 occurrences and 3 groups, occurrences 0 to 3
            // are reset, 0 to 2 are filled, and the loop breaks at 3.
            groupsField.setNull(request, i);
            if (i < groups.size()) {
                final ContactGroup group;

                group = groups.get(i);
                groupIdField.setString(request, i, group.getId());
                groupTitleField.setString(request, i, group.getTitle());
            } else {
                break;
            }
        }
        // The reply is the request message itself, so fields not touched above go back as they
        // were received.
        context.sendReply(request);
    }
}
