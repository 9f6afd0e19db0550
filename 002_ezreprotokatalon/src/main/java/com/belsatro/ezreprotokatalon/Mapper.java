/*
 * Maps whole-line regexes for EasyRepro statements to Katalon Groovy lines. An empty value drops
 * the line, and the marker value flags the method signature line so the converter can take the
 * name from it.
 */
package com.belsatro.ezreprotokatalon;

import java.util.Map;

public class Mapper {
    /**
     * Map.ofEntries rejects duplicate keys when the class loads.
     */
    protected static final Map<String, String> MAP = Map.ofEntries(
            Map.entry("\\s*(public|private|protected|default|static)\\s*(static)?\\s*(.*)?\\s*" +
                    "(.*)\\(\\)", "******MethodName*******"),
            Map.entry("\\s*xrmBrowser.LoginPage.Login\\(.+,.+,.+\\);[\\r\\n|\\n]*", "CustomKeywords.'powerapps.keywords.loginToApp'(GlobalVariable.URL, GlobalVariable.UserName, GlobalVariable.Password, 0)"),
            Map.entry("\\s*xrmBrowser.GuidedHelp.CloseGuidedHelp\\(\\);[\\r\\n|\\n]*", ""),
            Map.entry("\\s*xrmBrowser.Dialogs.CloseWarningDialog\\(\\);[\\r\\n|\\n]*", "")
    );

}
