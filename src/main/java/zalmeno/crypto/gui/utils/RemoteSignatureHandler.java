/*
 * Keeps one process-wide remote signature session in static fields. login checks the user with the
 * signing service, loads the remote certificates through a token session, publishes them to the
 * shared certificate list and records which extra authentication channels the account offers.
 * sendCredentials reuses the user data that login builds, and logout resets the session fields. A
 * separate list of user names notifies its registered listeners, each on a new thread, whenever it
 * changes through the methods here.
 */
package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.beans.RemoteCertificateListHandler;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.rs.RemoteHsmIdentity;
import it.actalis.ellips.capi.rs.RemoteHsmInitializeParameters;
import it.actalis.ellips.capi.rs.RemoteSignatureTokenV2;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.provider.remotesign.ASUtils;
import it.arubapec.ca.utils.UserData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemoteSignatureHandler {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public enum RemoteState {
		LOGGED, NOT_LOGGED
	};

	public enum CredentialType {
		CALL, SMS
	};

	/**
	 * Shared by all callers; getUsers returns this same list, so changes made directly on it do
	 * not notify the listeners.
	 */
	private static final List<String> users = new ArrayList<>();
	private static final List<Runnable> usersListeners = new ArrayList<>();
	private static RemoteState state = RemoteState.NOT_LOGGED;
	private static String loggedUser;
	private static String loggedUserPassword;

	/**
	 * Built by login and read by sendCredentials; it is null before the first login and after
	 * logout.
	 */
	private static UserData userData = null;

	/**
	 * Only login sets these flags, and only to true, from the advertised authentication methods;
	 * only logout clears them, so a second login never turns a flag off.
	 */
	private static boolean arubaCallEnabled = false;
	private static boolean arubaSmsEnabled = false;

	public static RemoteState getState() {
		return state;
	}

	public static String getLoggedUser() {
		return loggedUser;

	}

	public static String getLoggedUserPassword() {
		return loggedUserPassword;

	}

	public static List<String> getUsers() {
		return users;
	}

	/**
	 * ArrayList.add always returns true, so any non-empty name is appended, duplicates included,
	 * and the listeners fire; a null name throws NullPointerException from isEmpty.
	 */
	public static void addUser(String username) {
		if (!username.isEmpty() && users.add(username)) {
			// Each listener gets a fresh thread, so listeners run concurrently with the caller and
			// may not have finished when this method returns.
			usersListeners.forEach(listener -> new Thread(listener).start());
		}
	}

	public static void removeUser(String username) {
		// Removes only the first matching entry, and listeners fire only if an entry was removed.
		if (users.remove(username)) {
			usersListeners.forEach(listener -> new Thread(listener).start());
		}
	}

	public static void clearUsers() {
		users.clear();
		// Listeners fire even when the list was already empty.
		usersListeners.forEach(listener -> new Thread(listener).start());
	}

	public static void addUsersListeners(Runnable listener) {
		usersListeners.add(listener);
	}

	public static void removeUsersListeners(Runnable listener) {
		usersListeners.remove(listener);
	}

	public static void clearUsersListeners() {
		usersListeners.clear();
	}

	public static boolean hasArubaCall() {
		return arubaCallEnabled;
	}

	public static boolean hasArubaSms() {
		return arubaSmsEnabled;
	}

	/**
	 * Returns silently when either argument is null or empty. Otherwise the status check and then
	 * certificate loading must both succeed before state, user and password change. An exception
	 * from either propagates, but userData has already been replaced, and after the status check
	 * the certificate list is already cleared.
	 */
	public static void login(String username, String password) throws Exception {
		ClientProperties properties = ClientProperties.getInstance();

		if (password == null || password.equals("") || username == null || username.equals("")) {
			return;
		}

		logger.info("Try to call ASUtils.checkPassword");
		logger.info("Url1 = " + properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ""));
		logger.info("Url2 = " + properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ""));
		logger.info("Username = " + username);
		logger.info("Domain = " + properties.get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));
		userData = new UserData();
		userData.setDomain(properties.get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));

		userData.setUsername(username);
		userData.setPassword(password);

		// With USE_DSD on, which is the default, the FILE-priority entries for both server URLs
		// are removed so the reads below don't take them from that level.
		if ("true".equals(properties.get(ServerProperties.USE_DSD, "true"))) {
			properties.remove(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ClientProperties.Priority.FILE);
			properties.remove(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ClientProperties.Priority.FILE);
		}

		userData.setServerUrl1(properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ""));
		userData.setServerUrl2(properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ""));

		ASUtils.userStatus(userData, properties.getNetworkConfig());
		// Cleared only after the status check has passed, then refilled with the freshly loaded
		// signers.
		RemoteCertificateListHandler.getInstance().clear();

		List<RemoteSigner> signers = loadRemoteSigners(username, password);
		RemoteCertificateListHandler.getInstance().addAll(signers);
		state = RemoteState.LOGGED;
		loggedUser = username;
		loggedUserPassword = password;
		// The names compared here are the same strings sendCredentials passes for CALL and SMS; a
		// null or empty result leaves both flags unchanged.
		String[] auth_methods = ASUtils.auth_methods(userData, properties.getNetworkConfig(), null);
		if (auth_methods != null && auth_methods.length > 0) {
			for (String method : auth_methods) {
				if (method.equals("ARUBACALL")) {
					arubaCallEnabled = true;
				}
				if (method.equals("SMS")) {
					arubaSmsEnabled = true;
				}
			}
		}
	}

	/**
	 * Asks the service to deliver a credential over the chosen channel, using the user data from
	 * the last login; a null type throws NullPointerException at the switch.
	 */
	public static String sendCredentials(final CredentialType type) {
		switch (type) {
		case CALL:
			return ASUtils.sendCred(userData, ClientProperties.getInstance().getNetworkConfig(), "ARUBACALL");
		case SMS:
			return ASUtils.sendCred(userData, ClientProperties.getInstance().getNetworkConfig(), "SMS");

		}
		return "";
	}

	/**
	 * Opens a public session on the remote token, reads the certificate of each listed object,
	 * validates it against the qualified electronic signature profile and wraps it in a
	 * RemoteSigner that holds the token. An empty argument or the password "-1" yields an empty
	 * list without contacting the server.
	 */
	private static List<RemoteSigner> loadRemoteSigners(String username, String password) throws IOException {
		if (username == null || username.isEmpty() || password == null || password.isEmpty()
				|| password.equals("-1")) {
			return new ArrayList<>();
		}
		List<RemoteSigner> signers = new ArrayList<>();
		try {
			ClientProperties clientProperties = ClientProperties.getInstance();
			RemoteHsmInitializeParameters remoteHsmParameters = new RemoteHsmInitializeParameters();
			remoteHsmParameters.setNetworkConfig(clientProperties.getNetworkConfig());
			RemoteHsmIdentity identity = new RemoteHsmIdentity();
			remoteHsmParameters.setUrl1(clientProperties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ""));
			remoteHsmParameters.setUrl2(clientProperties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ""));
			remoteHsmParameters.setIdentity(identity);
			// Combines the name with the configured domain; for example, user "abc" with the
			// default domain becomes "abc@firma".
			identity.setUserid(username + "@" + clientProperties.get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));
			identity.setPassword(password);
			// Enforce mode is on only when the network config's enforce mode is exactly "V".
			remoteHsmParameters.setEnforceMode(ClientProperties.getInstance().getNetworkConfig().getEnforceMode() != null
					&& ClientProperties.getInstance().getNetworkConfig().getEnforceMode().equals("V"));
			RemoteSignatureTokenV2 remoteSignatureToken = (RemoteSignatureTokenV2) TokenHelper
					.initToken("RemoteSignatureTokenV2", remoteHsmParameters);
			TokenHelper.openPublicSession(remoteSignatureToken);
			for (String signatureObjectId : TokenHelper.listObjects(remoteSignatureToken, null, (byte) 18)) {
				String signatureCertificatePem = TokenHelper.getCertificate(remoteSignatureToken, signatureObjectId);
				Certificate signatureCertificate = new Certificate(signatureCertificatePem.getBytes());
				logger.info("Start remote signature cert validation");
				ValidatedCertificate validatedCertificate = ValidationFacade.verifyCertificate(signatureCertificate,
						ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, null);
				logger.info("Certificate validated");
				signers.add(new RemoteSigner(remoteSignatureToken, signatureObjectId, validatedCertificate,
						remoteSignatureToken.isAutomaticTimeStamp()));
			}
			TokenHelper.logout(remoteSignatureToken);
		} catch (CapiException capiException) {
			logger.error(capiException.getMessage(), capiException);
			throw new IOException(capiException);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		return signers;
	}

	/**
	 * Resets the session fields and empties the certificate list. It also drops every user-list
	 * listener but keeps the user names, so listeners must be registered again after a new login.
	 */
	public static void logout() {
		RemoteCertificateListHandler.getInstance().clear();
		clearUsersListeners();
		state = RemoteState.NOT_LOGGED;
		loggedUser = null;
		loggedUserPassword = null;
		arubaCallEnabled = false;
		arubaSmsEnabled = false;
		userData = null;
	}
}
