/*
 * Stand-in for the sign-in service that the launcher takes the player's account from (the
 * asobimo_id and asobimo_token that the account API, the migration and the billing receipts
 * carry). It gives the one account of the servers' stand-in: it asks the sign-in host
 * (auth-server.example, through the setting unnamed.server) for it. Without an answer it gives an
 * empty id and token, which the account API treats as an account not yet registered.
 */
package unnamed.server;

import java.util.HashMap;

import unnamed.LoginLaunchTask;
import unnamed.ServerConfig;

public class SignIn {
	/** The account's id and token. */
	public static String[] getAccount() {
		try {
			HashMap map = LoginLaunchTask.parseJsonMap(LoginLaunchTask.httpGet(ServerConfig.server("auth-server.example") + "/account", null));
			if (map != null && map.get("asobimo_id") != null && map.get("asobimo_token") != null) {
				return new String[] { (String) map.get("asobimo_id"), (String) map.get("asobimo_token") };
			}
		} catch (Exception e) {
			System.out.println("sign-in: " + e);
		}
		return new String[] { "", "" };
	}
}
