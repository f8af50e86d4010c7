// Stand-in for the game's client main: makes a player from a walking speed relative to normal and effect
// names, and prints its FOV multiplier.
package net.minecraft.client.main;

import java.util.List;
import java.util.Set;

import net.minecraft.class_742;

public class Main {
	public static void main(String[] args) {
		Set<String> effects = Set.copyOf(List.of(args).subList(1, args.length));
		System.out.println("FOV multiplier: " + new class_742(Float.parseFloat(args[0]), effects).method_3118());
	}
}
