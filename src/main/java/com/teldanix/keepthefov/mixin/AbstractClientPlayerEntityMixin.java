/*
 * Raises the float returned by class_742's method_3118 back to 1.0 whenever it comes back below
 * 1.0 while the player has the slowness effect, and leaves every other value untouched. Slowness
 * is detected by reflection. The first check resolves the slowness effect object from a static
 * field, then finds a one-argument boolean method in the player's class hierarchy that accepts it,
 * and caches both in static fields. Each lookup tries its candidate names in turn and swallows
 * failures, so if anything cannot be resolved the check answers false and the value passes
 * through.
 */
package com.teldanix.keepthefov.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
	private static final float NORMAL_FOV_MULTIPLIER = 1.0F;
	private static final String[] STATUS_EFFECTS_CLASS_NAMES = {
			"net.minecraft.class_1294",
			"net.minecraft.entity.effect.StatusEffects"
	};
	private static final String[] SLOWNESS_FIELD_NAMES = {
			"field_5909",
			"SLOWNESS"
	};
	private static final String[] HAS_STATUS_EFFECT_METHOD_NAMES = {
			"method_6059",
			"hasStatusEffect"
	};

	/**
	 * Set before the lookup runs, so a failed lookup is never retried; later calls see null caches
	 * and return false.
	 */
	private static boolean keepTheFov$lookedUpStatusEffectApi;
	private static Object keepTheFov$slownessEffect;
	private static Method keepTheFov$hasStatusEffectMethod;

	/**
	 * require = 0 lets the mixin apply without error when method_3118 is not found, in which case
	 * nothing changes.
	 */
	@Inject(method = "method_3118", at = @At("RETURN"), remap = false, cancellable = true, require = 0)
	private void keepTheFov$keepSlownessFromLoweringFov(CallbackInfoReturnable<Float> cir) {
		class_742 player = (class_742) (Object) this;
		// Testing the value first skips the reflective call in the common case; for example 0.9
		// with slowness becomes 1.0, while 1.1 is kept.
		if (cir.getReturnValueF() < NORMAL_FOV_MULTIPLIER && keepTheFov$hasSlowness(player)) {
			cir.setReturnValue(NORMAL_FOV_MULTIPLIER);
		}
	}

	private static boolean keepTheFov$hasSlowness(class_742 player) {
		// The player's own class loader is used so the effects class resolves alongside the player
		// class.
		keepTheFov$lookupStatusEffectApi(player.getClass().getClassLoader(), player.getClass());
		if (keepTheFov$slownessEffect == null || keepTheFov$hasStatusEffectMethod == null) {
			return false;
		}

		try {
			// Boolean.TRUE.equals treats a null or non-Boolean result as false.
			return Boolean.TRUE.equals(keepTheFov$hasStatusEffectMethod.invoke(player, keepTheFov$slownessEffect));
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	// Resolves the slowness effect and the hasStatusEffect method once, under either mapping set.
	private static synchronized void keepTheFov$lookupStatusEffectApi(ClassLoader classLoader, Class<?> playerClass) {
		if (keepTheFov$lookedUpStatusEffectApi) {
			return;
		}

		keepTheFov$lookedUpStatusEffectApi = true;
		keepTheFov$slownessEffect = keepTheFov$findSlownessEffect(classLoader);
		if (keepTheFov$slownessEffect != null) {
			// The effect object's runtime class is used for matching, so a parameter typed as any
			// of its supertypes still qualifies.
			keepTheFov$hasStatusEffectMethod = keepTheFov$findHasStatusEffectMethod(playerClass, keepTheFov$slownessEffect.getClass());
		}
	}

	private static Object keepTheFov$findSlownessEffect(ClassLoader classLoader) {
		for (String className : STATUS_EFFECTS_CLASS_NAMES) {
			try {
				Class<?> statusEffectsClass = Class.forName(className, false, classLoader);
				for (String fieldName : SLOWNESS_FIELD_NAMES) {
					try {
						Field field = statusEffectsClass.getDeclaredField(fieldName);
						field.setAccessible(true);
						// The first readable field wins; if it holds null, the null check in
						// keepTheFov$hasSlowness disables the feature.
						return field.get(null);
					} catch (ReflectiveOperationException | RuntimeException ignored) {
					}
				}
			} catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
			}
		}

		return null;
	}

	private static Method keepTheFov$findHasStatusEffectMethod(Class<?> playerClass, Class<?> effectClass) {
		// Declared methods are scanned up the superclass chain to reach non-public ones, and
		// getMethods afterwards adds public methods that come only from interfaces.
		for (Class<?> currentClass = playerClass; currentClass != null; currentClass = currentClass.getSuperclass()) {
			Method method = keepTheFov$findHasStatusEffectMethod(currentClass.getDeclaredMethods(), effectClass);
			if (method != null) {
				return method;
			}
		}

		return keepTheFov$findHasStatusEffectMethod(playerClass.getMethods(), effectClass);
	}

	private static Method keepTheFov$findHasStatusEffectMethod(Method[] methods, Class<?> effectClass) {
		for (Method method : methods) {
			if (keepTheFov$isHasStatusEffectMethod(method, effectClass)) {
				try {
					// If setAccessible throws, the loop moves on to the next matching candidate.
					method.setAccessible(true);
					return method;
				} catch (RuntimeException ignored) {
				}
			}
		}

		return null;
	}

	private static boolean keepTheFov$isHasStatusEffectMethod(Method method, Class<?> effectClass) {
		if (!keepTheFov$isKnownMethodName(method.getName())) {
			return false;
		}

		if (method.getReturnType() != boolean.class || method.getParameterCount() != 1) {
			return false;
		}

		return method.getParameterTypes()[0].isAssignableFrom(effectClass);
	}

	private static boolean keepTheFov$isKnownMethodName(String methodName) {
		for (String knownName : HAS_STATUS_EFFECT_METHOD_NAMES) {
			if (knownName.equals(methodName)) {
				return true;
			}
		}

		return false;
	}
}
