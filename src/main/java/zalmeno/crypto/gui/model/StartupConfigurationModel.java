/*
 * Turns root-updater progress callbacks into observable values a GUI can watch. Each callback
 * stores its argument in one ObservableObject, and the view reads them through the getters. Title,
 * status, detail text and progress start empty, while show and close start false. Showing and
 * hiding toggle one flag, and closing sets a separate flag that nothing here resets.
 */
package zalmeno.crypto.gui.model;

import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.tsl.rootupdater.RootUpdaterGUI;

public class StartupConfigurationModel implements RootUpdaterGUI {
	
	private ObservableObject<String> title = new ObservableObject<>();
	private ObservableObject<String> status = new ObservableObject<>();
	/**
	 * Receives updateProgress values unchanged; this class does not clamp or scale them.
	 */
	private ObservableObject<Double> stepRatio = new ObservableObject<>();
	private ObservableObject<String> entry = new ObservableObject<>();
	private ObservableObject<Boolean> show = new ObservableObject<>(false);
	private ObservableObject<Boolean> close = new ObservableObject<>(false);
	
	public ObservableObject<String> getTitle(){
		return title;
	}

	public ObservableObject<String> getStatus(){
		return status;
	}
	
	public ObservableObject<Double> getStepRatio(){
		return stepRatio;
	}
	
	public ObservableObject<String> getEntry(){
		return entry;
	}
	
  
	public ObservableObject<Boolean> getShow(){
		return show;
	}
	
	public ObservableObject<Boolean> getClose(){
		return close;
	}

	@Override
	public void updateTitle(String title) {
		this.title.setValue(title);
		
	}

	@Override
	public void updateStatus(String status) {
		this.status.setValue(status);
		
	}

	@Override
	public void updateProgress(double progress) {
		this.stepRatio.setValue(progress);
		
	}

	@Override
	public void updateDetailArea(String detail) {
		this.entry.setValue(detail);
		
	}

	@Override
	public void showGUI() {
		this.show.setValue(true);
		
	}

	@Override
	public void hideGUI() {
		this.show.setValue(false);
		
	}

	@Override
	public void closeGUI() {
		// Close stays true once set and is separate from show, so a listener can tell a final
		// close from a hide.
		this.close.setValue(true);
		
	}

}
