/*
 * Changes the file mode of a given path with chmod through a root shell and reports problems by
 * toast. initPermissions applies mode 666.
 */
package com.pellezo.ledefy;

import android.content.Context;
import android.widget.Toast;

public final class RootManager {
	public static boolean initPermissions(Context context, String driver) {
		return setPermissions(context, driver, "666");
	}
	    	
	public static boolean setPermissions(Context context, String driver, String mode) {
	    	boolean ret=false;
		    	try {
		    		ShellCommand cmd = new ShellCommand(); 
					// Returns true only when su is available and the command runs without
					// throwing. Otherwise a toast explains the problem and the method returns
					// false.
					if (cmd.canSU()) {
	        			cmd.suOrSH().runWaitFor("chmod "+mode+" "+driver);
	        			ret=true;
	        		} else {
	        			Toast.makeText(context,  "ROOT is required!", Toast.LENGTH_LONG).show();
	        			ret=false;
	        		}
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				return ret;
	    }
}
