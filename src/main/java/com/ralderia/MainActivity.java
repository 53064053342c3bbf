/*
 * Starts the MPT5 library, requests Bluetooth, location and storage permissions, and gives each of
 * ten buttons a screen to open. The screen opened last is held in OpenDialog, and the library's
 * state listener forwards each received taximeter state to it once its window is attached. Opening
 * another screen replaces the target, and onDestroy stops the library with MPT5.Exit.
 */
package com.ralderia;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pritavel.mpt5lib.MPT5;
import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;
import com.pritavel.mpt5lib.TaximeterState;

// Launcher: starts the taximeter library, opens the screens and hands each taximeter state to the open one
public class MainActivity extends AppCompatActivity {

	/**
	 * Target for taximeter states; it is null until the first button press and is not cleared when
	 * a screen closes, so the listener also checks the window.
	 */
	MyDialog OpenDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The request returns at once, so the library starts below before the user has answered.
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

		MPT5.InitAPI(this);
		// A failure to register is only printed: the launcher still works, but no screen will
		// receive states.
		try {
			MPT5Device.SetOnCurrentStateListener(new TaximeterState.OnCurrentStateListener() {
				@Override
				public void OnReceive(TaximeterState.TaxiCurrentState CurrentState) {
					// the screens set their content when their window is attached, the first frame after show()
					View screen = OpenDialog == null ? null : OpenDialog.getWindow().peekDecorView();
					// peekDecorView is null before the screen first builds its window; with the
					// attach check, this drops states that arrive too early instead of queuing
					// them.
					if (screen != null && screen.isAttachedToWindow())
						OpenDialog.OnReceiveTaxiState(CurrentState);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// One listener serves all buttons, choosing the screen by view id and storing it in
		// OpenDialog before ShowDialog, so states reach it as soon as it is attached.
		View.OnClickListener OpenScreen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.btnTaxiState:
						TaxiStateDialog taxiState = new TaxiStateDialog(MainActivity.this);
						OpenDialog = taxiState;
						taxiState.ShowDialog();
						break;
					case R.id.btnDrive:
						DriveDialog drive = new DriveDialog(MainActivity.this);
						OpenDialog = drive;
						drive.ShowDialog();
						break;
					case R.id.btnDrivers:
						DriversDialog drivers = new DriversDialog(MainActivity.this);
						OpenDialog = drivers;
						drivers.ShowDialog();
						break;
					case R.id.btnGps:
						GPSDialog gps = new GPSDialog(MainActivity.this);
						OpenDialog = gps;
						gps.ShowDialog();
						break;
					case R.id.btnIdentification:
						IdentificationDialog identification = new IdentificationDialog(MainActivity.this);
						OpenDialog = identification;
						identification.ShowDialog();
						break;
					case R.id.btnExternalPrintTask:
						ExternalPrintTaskDialog externalPrintTask = new ExternalPrintTaskDialog(MainActivity.this);
						OpenDialog = externalPrintTask;
						externalPrintTask.ShowDialog();
						break;
					case R.id.btnReceiptAdvertising:
						ReceiptAdvertisingDialog receiptAdvertising = new ReceiptAdvertisingDialog(MainActivity.this);
						OpenDialog = receiptAdvertising;
						receiptAdvertising.ShowDialog();
						break;
					case R.id.btnSwitches:
						SwitchesDialog switches = new SwitchesDialog(MainActivity.this);
						OpenDialog = switches;
						switches.ShowDialog();
						break;
					case R.id.btnTariffList:
						TariffListDialog tariffList = new TariffListDialog(MainActivity.this);
						OpenDialog = tariffList;
						tariffList.ShowDialog();
						break;
					case R.id.btnWorkshifts:
						WorkshiftsDialog workshifts = new WorkshiftsDialog(MainActivity.this);
						OpenDialog = workshifts;
						workshifts.ShowDialog();
						break;
				}
			}
		};
		// Must list the same ids as the switch: an id missing here never gets the listener, and an
		// id without a case does nothing.
		int[] ScreenButtons = { R.id.btnTaxiState, R.id.btnDrive, R.id.btnDrivers, R.id.btnGps, R.id.btnIdentification,
				R.id.btnExternalPrintTask, R.id.btnReceiptAdvertising, R.id.btnSwitches, R.id.btnTariffList, R.id.btnWorkshifts };
		for (int id : ScreenButtons)
			findViewById(id).setOnClickListener(OpenScreen);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MPT5.Exit();
	}
}
