package com.welsavo.managers;

/**
 * Factory class to create an instance of a manager.
 *
 */
public class DMManagerFactory {
	
	/**
	 * Identifier for the j2me environment
	 */
	public static final int J2ME_ENVIRONMENT = 0;
	
	/**
	 * Identifier for the j2se environment
	 */
	public static final int J2SE_ENVIRONMENT = 1;
	
	/**
	 * Identifier of the standard download type
	 * (assets are downloaded from a queue)
	 */
	public static final int STANDARD_DOWNLOAD = 2;
	
	/**
	 * Identifier of the DRM download type
	 */
	public static final int DRM_DOWNLOAD = 3;
	
	/**
	 * Environment is only checked to be J2ME or J2SE and then passed on, while type picks the
	 * manager class. Any other value of either throws a plain Exception.
	 */
	public static DMManager getDMManager(int environment, int type) throws Exception {
		if (environment != J2ME_ENVIRONMENT && environment != J2SE_ENVIRONMENT) {
			throw new Exception("Non valid environment");
		}
		
		if (type == STANDARD_DOWNLOAD) {
			return new DLQueueDropMeManager(environment);
		} else if (type == DRM_DOWNLOAD) {
			return new DRMDropMeManager(environment);
		} else {
			throw new Exception("Non valid download type");
		}
	}

}
