/*
 * Maps regular expressions, each tested against a whole source line, to the Groovy text that
 * replaces it; the converter takes the first match in HashMap iteration order.
 */
package com.belsatro.ezreprotokatalon;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class Mapper {
	protected final static Map<String, String> MAP = new HashMap() {
		{

			// method name regex (used for naming katalon files)
			put("\\s*(public|private|protected|default|static)\\s*(static)?\\s*(.*)?\\s*(.*)\\(\\)",
					"******MethodName*******");

			// login regex
			put("\\s*xrmBrowser.LoginPage.Login\\(.+,.+,.+\\);[\\r\\n|\\n]*",
					"CustomKeywords.'powerapps.Actions.loginToApp'(GlobalVariable.URL, GlobalVariable.UserName, GlobalVariable.Password, 0)");

			// An empty value drops the matched line from the generated script, since the converter
			// appends only non-empty results.
			put("\\s*xrmBrowser.GuidedHelp.CloseGuidedHelp\\(\\);[\\r\\n|\\n]*", "");

			put("\\s*xrmBrowser.Dialogs.CloseWarningDialog\\(\\);[\\r\\n|\\n]*", "");

		}
	};
}
