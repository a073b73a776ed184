/*
 * Once the host class's method_25426 returns, scans the screen's child elements for buttons
 * labelled with the translated "options.language" and "menu.online" texts, and adds a square gear
 * button beside each one found. Each gear opens a SettingSyncScreen built with this screen.
 */
package nsz.settingsync.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import nsz.settingsync.screen.SettingSyncScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public class TitleScreenMixin extends class_437 {
	/**
	 * Needed only so the class can extend class_437, whose members the injection calls through
	 * this.
	 */
	protected TitleScreenMixin(class_2561 title) {
		super(title);
	}

	/**
	 * Injecting at RETURN means the host's own buttons already exist, so the scans below can find
	 * them.
	 */
	@Inject(at = @At("RETURN"), method = "method_25426()V")
	private void addSettingSyncButton(CallbackInfo ci) {
		// Find the Language button
		class_4185 neighbourButton = null;
		// Stops at the first match; comparing with the translated key keeps the match working in
		// the active language.
		for (var child : this.method_25396()) {
			if (child instanceof class_4185 button) {
				// Matches the label in the game's current language
				if (button.method_25369().getString().equals(class_1074.method_4662("options.language"))) {
					neighbourButton = button;
					break;
				}
			}
		}

		// If no button carries that label, no gear is added beside it.
		if (neighbourButton != null) {
			// Place button to the right of Language button
			int buttonX = neighbourButton.method_46426() + neighbourButton.method_25368() + 4;
			// The gear sits 4 units past the neighbour's right edge on the same row, e.g. a
			// neighbour at x 100 with width 98 gives x 202.
			int buttonY = neighbourButton.method_46427();
			int buttonSize = neighbourButton.method_25364(); // Square button

			this.method_37063(class_4185.method_46430(
				class_2561.method_43470("\u2699"), // Gear icon
				button -> this.field_22787.method_1507(new SettingSyncScreen(this))
			).method_46434(buttonX, buttonY, buttonSize, buttonSize).method_46431());
		}

		// Find the Minecraft Realms button
		neighbourButton = null;
		// Repeats the same search and placement for "menu.online"; both gears open the same
		// screen.
		for (var child : this.method_25396()) {
			if (child instanceof class_4185 button) {
				if (button.method_25369().getString().equals(class_1074.method_4662("menu.online"))) {
					neighbourButton = button;
					break;
				}
			}
		}

		if (neighbourButton != null) {
			// Place button to the right of Minecraft Realms button
			int buttonX = neighbourButton.method_46426() + neighbourButton.method_25368() + 4;
			int buttonY = neighbourButton.method_46427();
			int buttonSize = neighbourButton.method_25364(); // Square button

			this.method_37063(class_4185.method_46430(
				class_2561.method_43470("\u2699"), // Gear icon
				button -> this.field_22787.method_1507(new SettingSyncScreen(this))
			).method_46434(buttonX, buttonY, buttonSize, buttonSize).method_46431());
		}
	}
}
