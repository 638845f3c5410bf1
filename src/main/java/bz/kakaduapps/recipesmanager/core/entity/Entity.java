/*
 * Empty common base type for the entity classes, with no fields or behaviour.
 */
package bz.kakaduapps.recipesmanager.core.entity;

public class Entity {

	public Entity() {
	}

}
