/*
 * Holds the authority string shared by the provider's URIs and URI matcher.
 */
package bz.kakaduapps.recipesmanager.core.cache;

public interface CacheProvider {

    String AUTHORITY = "bz.kakaduapps.recipesmanager.core.cache";

}
