/*
 * Keeps the output directory and the protected-tag color in a CombinedConfiguration, and tracks
 * the filenames already used in the output directory. Each change of directory clears that list.
 * Nothing here assigns configuration, so a subclass must set it before these methods run.
 */
package org.brarimex.bilingualreview;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration.CombinedConfiguration;

public abstract class BaseAppConfig implements InterfaceAppConfiguration
{
	protected CombinedConfiguration configuration;

	// Used for collisions in the output directory.
	private final List<String> outputDirectoryUniqueFilenames = new ArrayList<>();

	//
	//
	// InterfaceAppConfiguration
	//
	//

	@Override
	public void setOutputDirectory(String outputDir) {
		configuration.setProperty("org.brarimex.offlinereviewtool.outputpath", outputDir);
		redirectOutputDirectoryFilenameReset();
	}

	@Override
	public String getOutputDirectory() {
		return (configuration.getString("org.brarimex.offlinereviewtool.outputpath", null));
	}

	@Override
	public void redirectOutputDirectoryFilenameReset() {
		outputDirectoryUniqueFilenames.clear();
	}

	@Override
	public List<String> getOutputDirectoryUniqueFilenames() {
		// Returns the live list, not a copy, so names that callers add stay there until the next
		// reset.
		return (outputDirectoryUniqueFilenames);
	}

	@Override
	public String getRGBPtagFG() {
		return (getRGBPtagFG(false));
	}

	//
	//
	// Base
	//
	//

	public String getRGBPtagFG(boolean defaults) {
		final List<String> defaultRGB = new ArrayList<>();
			defaultRGB.add("255");	// red
			defaultRGB.add("0");	// green
			defaultRGB.add("0");	// blue

		final List<String> rgb = defaults ? defaultRGB : configuration.getList("org.brarimex.offlinereviewtool.color.ptagfg.rgb", defaultRGB).stream().map(String.class::cast).collect(Collectors.toList());

		// Each channel is parsed as a decimal number and printed as two hex digits, e.g. 0,128,255
		// gives #0080ff and the default gives #ff0000.
		return String.format("#%02x%02x%02x", Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2)));
	}

}
