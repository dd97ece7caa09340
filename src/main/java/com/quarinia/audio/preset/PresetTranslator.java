/*
 * Turns a predefined equalizer preset from the REST model into a UserPreset. translatePredefined
 * copies the name, id and description, and applyDetails then sets the icon name, an optional
 * version and the order. setBands converts the source bands into exactly five PresetBands, with
 * frequency, gain and Q clamped to fixed ranges. Any validation failure is thrown as
 * PresetValidationException, a subclass of TranslationException, so translatePredefined logs its
 * message and returns null rather than a partly filled preset.
 */
package com.quarinia.audio.preset;

import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.rest.model.EqualizerBand;
import com.quarinia.audio.rest.model.EqualizerPreset;
import com.quarinia.audio.rest.model.JaybirdPredefinedPreset;
import com.quarinia.audio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PresetTranslator {
	private static final String LOG_TAG = "JaybirdPresetTranslator";

	public static UserPreset translatePredefined(
			final JaybirdPredefinedPreset presetFromJaybird) {
		UserPreset newEqPreset = null;
		try {
			newEqPreset = new UserPreset(presetFromJaybird.getName(), false);
			newEqPreset.setId(presetFromJaybird.getId());
			newEqPreset.setDescription(presetFromJaybird.getDescription());
			applyDetails(newEqPreset, presetFromJaybird, presetFromJaybird.getOrder());

			newEqPreset.setRemovable(presetFromJaybird.getRemovable());
			newEqPreset.setDefaultPreset(presetFromJaybird.getDefaultPreset());
			newEqPreset.setPredefinedPreset(true);
			// Runs after applyDetails, so any version copied from the source there is replaced by
			// 1 in the returned preset.
			newEqPreset.setVersion(1);
		} catch (final TranslationException e) {
			Logger.error(LOG_TAG, e.getMessage());
			return null;
		}

		return newEqPreset;
	}

	private static void applyDetails(final UserPreset eqPreset,
			final EqualizerPreset jPreset, final int order) throws PresetValidationException {
		eqPreset.setIcon(resolveImageName(jPreset.getImage()));

		if (jPreset.getVersion() != null) {
			eqPreset.setVersion(jPreset.getVersion());
		}

		eqPreset.setOrder(order);
		setBands(eqPreset, jPreset);
	}

	/**
	 * Return Icon Name eg. mysoundpresetwitjtest_img02.png based on icon string passed in
	 * https://some-amazon-url/mysoundpresetwitjtest_img02.png icon - mysoundpresetwitjtest_img02.png
	 */
	private static String resolveImageName(final String icon) {
		// Null, empty or whitespace-only icons give null, and a value without "http" is returned
		// unchanged.
		if (icon != null && !icon.trim().isEmpty()) {

			String editedImageName = null;

			if (icon.contains("http")) {
				editedImageName = retrieveMySoundImageName(icon);
			}

			// retrieveMySoundImageName returns null when the split token is absent, so the full
			// URL is kept as the icon.
			if (editedImageName == null) {
				editedImageName = icon;
			}

			return editedImageName;
		}
		return null;
	}

	private static String retrieveMySoundImageName(String imageNameToEdit) {
		final String splitToken = "mysound";

		String[] splitNameArray = imageNameToEdit.split(splitToken);
		Logger.debug(LOG_TAG, "retrieveMySoundImageName - splitNameArray: " + splitNameArray);

		if (splitNameArray.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < splitNameArray.length; i++) {
				final String image = splitNameArray[i];

				if (!image.contains("http")) {
					sb.append(splitToken).append(image);
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	private static void setBands(final UserPreset eqPreset,
			final EqualizerPreset jPreset) throws PresetValidationException {
		final EqualizerBand[] rawBandsArray = jPreset.getValues();

		if (rawBandsArray == null) {
			throw new PresetValidationException("No preset bands supplied");
		}

		final List<PresetBand> eqBands = new ArrayList<>(5);
		int i = 0;

		for (final EqualizerBand jBand : rawBandsArray) {
			// Orders are 1-based, so the first source band gets order 1, and translateBand throws
			// on the first band with a missing field.
			eqBands.add(translateBand(jBand, i + 1));
			i++;
		}

		// Exactly five bands are required; four or six both fail, and the message reports the
		// count.
		if (eqBands.size() != 5) {
			throw new PresetValidationException("Only " + eqBands.size()
					+ " valid preset bands supplied for preset id " + jPreset.getId());
		}

		eqPreset.setPresetBands(eqBands);
	}

	private static PresetBand translateBand(final EqualizerBand jBand, final int order)
			throws PresetValidationException {
		if (jBand.getFrequency() == null || jBand.getGain() == null || jBand.getQ() == null) {
			throw new PresetValidationException("Invalid preset band supplied. " + jBand.toString());
		}

		final Float frequency = clampValue(jBand.getFrequency(), 20000.0F, 20.0F);
		final Float gain = clampValue(jBand.getGain(), 12.0F, -12.0F);
		final Float q = clampValue(jBand.getQ(), 8.0F, 0.25F);

		return new PresetBand(order, frequency, gain, q);
	}

	/**
	 * Returns min below the range, max above it and val itself otherwise, so a gain of 15 becomes
	 * 12 and a Q of 0.1 becomes 0.25. NaN fails both comparisons and is returned unchanged.
	 */
	private static Float clampValue(final Float val, final float max, final float min) {
		Float toReturn = val;

		if (min > val) {
			toReturn = min;
		} else if (max < val) {
			toReturn = max;
		}

		return toReturn;
	}

	/**
	 * Extends TranslationException so that the single catch in translatePredefined also handles
	 * validation failures.
	 */
	static class PresetValidationException extends TranslationException {
		public PresetValidationException(final String message) {
			super(message);
		}
	}

	static class TranslationException extends Exception {
		public TranslationException(final String message) {
			super(message);
		}
	}
}
