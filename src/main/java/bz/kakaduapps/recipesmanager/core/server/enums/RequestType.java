/*
 * Lists the request methods as plain constants that carry no data or behavior.
 */
package bz.kakaduapps.recipesmanager.core.server.enums;

public enum RequestType {
	POST, GET, DELETE,PUT
}
