package com.teldanix.keepthefov.mixin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.fabricmc.loader.Launcher;

import org.junit.Test;

public class AbstractClientPlayerEntityMixinTest {
	private static String start(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		Launcher.main(args);
		System.setOut(out);
		return printed.toString().trim();
	}

	@Test
	public void slownessRaisesANarrowerFovToNormal() throws Exception {
		assertEquals("FOV multiplier: 1.0", start("1.0", "slowness"));
		// Unwoven, 0.5 with Slowness gives (1 + 0.425) / 2 = 0.7125; the expected 1.0 shows the
		// mixin raised it.
		assertEquals("FOV multiplier: 1.0", start("0.5", "slowness"));
	}

	@Test
	public void otherFovIsLeftAsTheGameComputedIt() throws Exception {
		assertEquals("FOV multiplier: 1.35", start("2.0", "slowness"));
		assertEquals("FOV multiplier: 0.75", start("0.5"));
	}
}
