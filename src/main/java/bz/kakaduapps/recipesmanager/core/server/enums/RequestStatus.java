/*
 * Lists the possible outcomes of a request. Each constant overrides getAction to return its own
 * fixed action string, so callers can turn an outcome into a string key without a switch.
 */
package bz.kakaduapps.recipesmanager.core.server.enums;

public enum RequestStatus {

	OK {
		@Override
		public String getAction() {
			return ACTION_REQUEST_OK;
		}
	},

	ERROR {
		@Override
		public String getAction() {
			return ACTION_REQUEST_ERROR;
		}
	},
	ERROR_LOAD {
		@Override
		public String getAction() {
			return ACTION_REQUEST_ERROR_LOAD;
		}
	},
	SERVER_ERROR {
		@Override
		public String getAction() {
			return ACTION_REQUEST_ERROR_SERVER;
		}
	},
	NO {
		@Override
		public String getAction() {
			return ACTION_REQUEST_NO;
		}
	};

	/**
	 * These strings are public so that outside code can compare against them directly. All five
	 * values differ, so each action string maps back to exactly one constant.
	 */
	public static final String
	ACTION_REQUEST_OK		= "action_request_ok"		,
	ACTION_REQUEST_ERROR	= "action_request_error"	,
	ACTION_REQUEST_ERROR_LOAD= "action_request_error_load"	,
	ACTION_REQUEST_ERROR_SERVER="action_request_error_server",
	ACTION_REQUEST_NO		= "action_request_no"		;

	/**
	 * служебная константа для бродкастидектов
	 */
	public abstract String getAction();
}
