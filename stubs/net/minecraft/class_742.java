// Stand-in for the game's AbstractClientPlayerEntity, by its runtime name: the members the mixin names.
package net.minecraft;

import java.util.Set;

public class class_742 {
	private final float walkingSpeed;
	private final Set<String> effects;

	public class_742(float walkingSpeed, Set<String> effects) {
		this.walkingSpeed = walkingSpeed;
		this.effects = effects;
	}

	// The FOV multiplier follows the walking speed relative to normal, which Slowness lowers by 15%.
	public float method_3118() {
		float speed = method_6059(class_1294.field_5909) ? walkingSpeed * 0.85F : walkingSpeed;
		return (1.0F + speed) / 2.0F;
	}

	// hasStatusEffect
	public boolean method_6059(Object effect) {
		return effects.contains(effect);
	}
}
