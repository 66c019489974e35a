/*
 * An empty class with no members, state or behaviour.
 */
package dev.pelnevio.player;

public final class PelnevioApp_ComponentTreeDeps {
}
