/*
 * Implements the host steps of a theme probe sequence for one apply request. It renames the
 * wallpaper resource to a probe name, requests the probe, waits, renames it back and requests the
 * final apply. Each step that succeeds records a flag in the shared transfer JSON. The
 * restoreNeeded flag connects a failed rename to the later restore step, so restore is skipped
 * when the rename is known not to have happened.
 */
package cc.pelvizo.carstudio;

import android.content.SharedPreferences;
import android.os.IBinder;

import org.json.JSONObject;

class CarThemeApplier$1 implements ThemeProbeSequence.Host
{
	final SharedPreferences settings;
	final WallpaperResources resources;
	final String probe;
	final JSONObject transfer;
	final WallpaperCleanup ownership;
	final IBinder theme;
	final CarThemeApplier.Confirm callback;
	final CarThemeApplier applier;
	/**
	 * Starts true so that restore() renames the probe back unless renameToProbe() has already
	 * learned that the rename did not take place.
	 */
	boolean restoreNeeded = true;

	CarThemeApplier$1(CarThemeApplier applier, SharedPreferences settings,
		WallpaperResources resources, String probe, JSONObject transfer,
		WallpaperCleanup ownership, IBinder theme, CarThemeApplier.Confirm callback)
	{
		this.settings = settings;
		this.resources = resources;
		this.probe = probe;
		this.transfer = transfer;
		this.ownership = ownership;
		this.theme = theme;
		this.callback = callback;
		this.applier = applier;
	}

	@Override
	public void renameToProbe() throws Exception
	{
		try
		{
			CarThemeApplier.renameResource(settings, resources.remoteKzb, probe);
			transfer.put("probeRenamed", true);
		}
		catch (CarFtp.RenameFailure failure)
		{
			// Only a failure that is not uncertain clears the restore and releases the probe
			// ownership. An uncertain failure keeps restoreNeeded true, so restore() still tries
			// to rename back. Either way the failure is rethrown.
			if (!failure.uncertain)
			{
				restoreNeeded = false;
				ownership.probe(resources, null);
			}
			throw failure;
		}
	}

	@Override
	public void applyProbe() throws Exception
	{
		CarThemeApplier.requestApply(theme, resources, probe);
		transfer.put("probeRequested", true);
	}

	@Override
	public void waitForProbe() throws Exception
	{
		// Fixed three-second pause between requesting the probe and the next step. It blocks the
		// calling thread.
		Thread.sleep(3000);
	}

	@Override
	public void restore() throws Exception
	{
		if (!restoreNeeded)
			return;
		CarThemeApplier.renameResource(settings, probe, resources.remoteKzb);
		ownership.probe(resources, null);
		transfer.put("probeRestored", true);
	}

	@Override
	public void applyFinal() throws Exception
	{
		// The callback's state is armed before the final apply is requested, so it is ready for a
		// confirmation the request may trigger.
		callback.state.arm();
		CarThemeApplier.requestApply(theme, resources);
		transfer.put("finalRequested", true);
	}
}
