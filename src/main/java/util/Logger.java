/*
 * Prints log lines when the type is "console", passes them to MainFrame.addLog when "layout", and
 * drops them for any other type.
 */
package util;

import layout.MainFrame;

public class Logger {

	private static String TYPE = "console";
	
	public static void setType(String type){
		TYPE = type;
	}
	
	public static void log(String logString){
		if("console".equals(TYPE)){
			System.out.println(logString);
		} else if("layout".equals(TYPE)){
			MainFrame.addLog(logString);
		}
	}
	
}
