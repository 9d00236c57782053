// No library's class: shared by the Facebook and QQ sign-in stand-ins, it reads the stand-in account
// of one service (its section of stubs/signin.json, or of -Dsignin.file) each time, as a server would.
package signin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Accounts {

	public static JSONObject get(String service) throws Exception {
		String path = System.getProperty("signin.file", "stubs/signin.json");
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
				.getJSONObject(service);
	}
}
