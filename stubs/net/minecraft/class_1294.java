// Stand-in for the game's StatusEffects, by its runtime name: Slowness alone.
package net.minecraft;

public class class_1294 {
	public static final String field_5909 = "slowness";
}
