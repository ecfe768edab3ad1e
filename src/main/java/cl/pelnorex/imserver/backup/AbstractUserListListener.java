/*
 * Base for request listeners that page lists of users back to the client in the same layout
 * message the client sent. handleRequest wraps each incoming event in a RequestContext and hands
 * it to the subclass's dispatch, which can call one of the two paging helpers. Both helpers look
 * up an owner by an id in the request, fill the repeating USERS group from a list held on that
 * owner, and write a resume cursor into LASTUSER before replying. The list stays on the service or
 * session member between calls and is set to null once used up, so a client walks it by sending
 * back the LASTUSER it received.
 */
package cl.pelnorex.imserver.backup;

import cl.netswitch.lib.layout.LayoutField;
import cl.netswitch.lib.layout.LayoutMessage;
import cl.netswitch.lib.server.RequestEvent;
import cl.netswitch.lib.server.RequestListener;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.User;
import cl.pelnorex.imserver.model.UserRegistry;
import cl.pelnorex.imserver.model.SessionMember;

import java.util.Collections;
import java.util.List;

/**
 * Clase abstracta para los servicios que listan usuarios
 */
public abstract class AbstractUserListListener implements RequestListener {
	/**
	 * Shared application used to resolve services, users and sessions by id.
	 */
	protected final ServerApp server;

	protected AbstractUserListListener(ServerApp server) {
		this.server = server;
	}
	
	/**
	 * Lista los usuarios de un servicio
	 * @param context el contexto de ejecución
	 * @param request la solicitud
	 * @throws Exception en caso de error
	 */
	protected final void processServiceUsers(RequestContext context, LayoutMessage request) throws Exception {
		ClientService service;
		UserRegistry users;
		List<String> userIds;
		User user, serviceUser;
		String serviceId, userId;
		LayoutField field, userNameField, givenNamesField, fatherNameField, motherNameField, companyNameField, stateField, blockedField;
		int lastUser, occurs, i;
		
		// An unknown service id raises AppException before any reply field is written, so no reply
		// is sent.
		serviceId = request.getString("SERVICEID");
		service = server.getServices().getById(serviceId);
		
		if (service == null) {
			throw new AppException("El servicio [" + serviceId + "] no existe");
		}
		
		serviceUser = service.getUser();
		field = request.getField("USERS");
		userNameField = request.getField("USERNAME");
		givenNamesField = request.getField("GIVENNAMES");
		fatherNameField = request.getField("FATHERNAME");
		motherNameField = request.getField("MOTHERNAME");
		companyNameField = request.getField("COMPANYNAME");
		stateField = request.getField("USERSTATE");
		blockedField = request.getField("BLOCKED");
		
		// A missing subscription list pages as empty: the first slot is nulled, the else branch
		// runs at once, and LASTUSER comes back as 0.
		if ((userIds = service.getSubscriptions()) == null) {
			userIds = Collections.emptyList();
		}
		
		// LASTUSER is the index of the next subscription to send; any value of 1 or less starts
		// from the first entry.
		if ((lastUser = request.getInteger("LASTUSER")) <= 1) {
			lastUser = 0;
		}
		
		users = server.getUsers();
		occurs = field.getOccurs();
		
		// Each page fills at most getOccurs() slots. With 25 subscriptions and 10 slots, LASTUSER
		// 0 returns 10, 10 returns 20, and 20 fills five slots, reaches the end, clears the list
		// and returns 0.
		for (i = 0; i < occurs; ++i) {
			// The slot is nulled before use, so the slot where the end is found stays null.
			field.setNull(request, i);
			
			if (lastUser < userIds.size()) {
				userId = userIds.get(lastUser++);
				user = users.getUser(userId);
				userNameField.setString(request, i, user.getUserName());
				givenNamesField.setString(request, i, user.getGivenNames());
				fatherNameField.setString(request, i, user.getFatherName());
				motherNameField.setString(request, i, user.getMotherName());
				companyNameField.setString(request, i, user.getCompanyName());
				stateField.setInteger(request, i, user.getPresence().getId());
				// 1 when the service's own user reports this subscriber id as blocked, otherwise
				// 0.
				blockedField.setInteger(request, i, serviceUser.isBlocked(userId) ? 1 : 0);
			} else {
				// Clearing the list ends this paging pass; a later request finds no list and gets
				// an empty page unless something sets it again.
				service.setSubscriptions(null);
				
				lastUser = 0;
				
				break;
			}
		}
		
		// The cursor goes back in the same message, which is then sent as the reply.
		request.setInteger("LASTUSER", lastUser);
		context.sendReply(request);
	}
	
	/**
	 * Lista los usuarios de un miembro de una sesión
	 * @param context el contexto de ejecución
	 * @param request la solicitud
	 * @throws Exception en caso de error
	 */
	protected final void processSessionMembers(RequestContext context, LayoutMessage request) throws Exception {
		ChatSession session;
		String sessionId, memberName;
		SessionMember member;
		LayoutField field, userNameField, givenNamesField, fatherNameField, motherNameField, companyNameField, stateField;
		List<User> list;
		User user;
		int lastUser, occurs, i;
		
		// Same paging as processServiceUsers, but over a session member's search results and with
		// no blocked flag; an unknown session or member name raises AppException.
		sessionId = request.getString("SESSIONID");
		session = server.getSessions().getById(sessionId);
		
		if (session == null) {
			throw new AppException("La sesión [" + sessionId + "] no existe");
		}
		
		memberName = request.getString("MEMBERNAME");
		member = session.getMembers().getMember(memberName);
		
		if (member == null) {
			throw new AppException("El miembro [" + memberName + "] no existe");
		}
		
		field = request.getField("USERS");
		userNameField = request.getField("USERNAME");
		givenNamesField = request.getField("GIVENNAMES");
		fatherNameField = request.getField("FATHERNAME");
		motherNameField = request.getField("MOTHERNAME");
		companyNameField = request.getField("COMPANYNAME");
		stateField = request.getField("USERSTATE");
		
		// A null result list pages as empty and returns LASTUSER 0.
		if ((list = member.getSearchResults()) == null) {
			list = Collections.emptyList();
		}
		
		if ((lastUser = request.getInteger("LASTUSER")) <= 1) {
			lastUser = 0;
		}
		
		occurs = field.getOccurs();
		
		for (i = 0; i < occurs; ++i) {
			field.setNull(request, i);
			
			if (lastUser < list.size()) {
				user = list.get(lastUser++);
				userNameField.setString(request, i, user.getUserName());
				givenNamesField.setString(request, i, user.getGivenNames());
				fatherNameField.setString(request, i, user.getFatherName());
				motherNameField.setString(request, i, user.getMotherName());
				companyNameField.setString(request, i, user.getCompanyName());
				stateField.setInteger(request, i, user.getPresence().getId());
			} else {
				member.setSearchResults(null);
				
				lastUser = 0;
				
				break;
			}
		}
		
		request.setInteger("LASTUSER", lastUser);
		context.sendReply(request);
	}

	/**
	 * Procesa una solicitud e invoca dispatch, implementado por cada clase hija
	 * @param re evento de solicitud
	 * @throws Exception en caso de error
	 */
	@Override
	public final void handleRequest(RequestEvent re) throws Exception {
		// Builds a fresh context per event; handleRequest is final, so dispatch is the only hook
		// subclasses override.
		dispatch(new RequestContext(this.server, re));
	}

	protected abstract void dispatch(RequestContext context) throws Exception;
}
