package com.belsatro;

import com.belsatro.ezreprotokatalon.EasyReproToKatalonConverter;

public class Converter {
    public static void main(String[] args) {
        // With no arguments this throws ArrayIndexOutOfBoundsException.
        String rawpath = args[0];
        String path = "";
        if (rawpath.startsWith("\"")) {
            //Remove first quote from string
            path = rawpath.replaceFirst("\"", "");
            // A trailing quote is stripped only when a leading one was: "C:\a b" becomes C:\a b.
            if (rawpath.endsWith("\"")) {
                //Remove last quote by building reverse, removing quote with replace and undoing reverse
                StringBuilder sb = new StringBuilder(path);
                sb.reverse();
                path = new StringBuilder(sb.toString().replaceFirst("\"", "")).reverse().toString();
            }
        } else {
            path = rawpath;
        }
        EasyReproToKatalonConverter e2k = new EasyReproToKatalonConverter();
        e2k.convertEasyReproToKatalon(path);
    }
}
