package com.ixtetor.infowire.IOTApp.model.enums;

/** Application Mode */
public enum  ApplicationMode {
	
	/** quality mode */
	quality,
	/** installation mode */
	installation;
	
	/** Return mode by int value */
	public static ApplicationMode parse(int _value) {
			// Only 0 and 1 map to a mode. Any other value gives null, and toInt must stay the
			// inverse of this mapping.
			switch (_value) {
			case 0 : return quality;
			case 1 : return installation;
			default:
					return null;
			}
	}
	
	/** Mode to integer **/
	public int toInt() {
		
		switch (this) {
		case quality: return 0;
		case installation: return 1;
		// Without a default the method does not compile. No current constant reaches -1.
		default: return -1;
		}
		
	}

}
