/*
 * Runs the main screen: an osmdroid map with a location overlay, and a sliding panel that lists
 * bus and trolley routes through two RecyclerAdapters sharing one MainViewModel. The activity
 * registers itself as the view model's MainNavigator, so the view model can ask it to redraw both
 * lists; changes to specialNotifyTrigger redraw them too. Lifecycle callbacks pair up resources:
 * the map and the location-provider receiver follow onResume and onPause, and the view model's
 * socket connects in onResume and disconnects in onStop. At startup it also fetches remote config
 * and may show a GoodbyeDialog built from it.
 */
package com.lanrovio.detransport.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.location.LocationManagerCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.lanrovio.detransport.App
import com.lanrovio.detransport.R
import com.lanrovio.detransport.databinding.ActivityMainBinding
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.ext.checkLocationPermissionAPI29
import com.lanrovio.detransport.ext.dp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MainNavigator {
    lateinit var binding: ActivityMainBinding
    lateinit var locationOverlay: MyLocationNewOverlay
    private lateinit var viewModel: MainViewModel
    private lateinit var busAdapter: RecyclerAdapter
    private lateinit var trolleyAdapter: RecyclerAdapter
    private lateinit var receiver: BroadcastReceiver
    private lateinit var filter: IntentFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding.lifecycleOwner = this
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // The view model keeps this reference for notifyAdapter calls, and binding.viewModel
        // exposes it to the layout's binding expressions.
        viewModel.navigator = this
        binding.viewModel = viewModel

        checkLocationPermissionAPI29(this, 1)
        configureMap()
        // This only builds the receiver and filter; registration happens in onResume, so both
        // lateinit fields must be assigned here first.
        configureReceiver()

        // Each adapter gets its own list from Helper and the same view model.
        busAdapter = RecyclerAdapter(Helper.busList, viewModel)
        trolleyAdapter = RecyclerAdapter(Helper.trolleyList, viewModel)
        binding.layoutSecond.recyclerBus.apply {
            adapter = busAdapter
        }
        binding.layoutSecond.recyclerTrolley.apply {
            adapter = trolleyAdapter
        }

        // Tapping the faded area above an open panel collapses it.
        binding.slidingLayout.setFadeOnClickListener {
            binding.slidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
        binding.slidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {}
            override fun onPanelStateChanged(
                panel: View?,
                previousState: SlidingUpPanelLayout.PanelState?,
                newState: SlidingUpPanelLayout.PanelState?
            ) {
                // Only EXPANDED and COLLAPSED change the arrow; any other state leaves the current
                // image in place.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED)
                    binding.layoutSecond.arrow.setImageResource(R.drawable.arrow_down)
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    binding.layoutSecond.arrow.setImageResource(R.drawable.arrow_up)
            }
        })
        binding.layoutSecond.arrow.setOnClickListener {
            if (binding.slidingLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED)
                binding.slidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            if (binding.slidingLayout.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                binding.slidingLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        }

        // A checked button disables itself, so the user can't uncheck it. It clears only when
        // isShowAllTransport becomes false, through the observer below, and the else branch then
        // restores the transparent background and re-enables it.
        binding.layoutSecond.allTransport.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                buttonView.setBackgroundColor(getColor(R.color.colorPrimary))
                viewModel.isShowAllTransport.postValue(true)
                buttonView.isEnabled = false
                viewModel.showAllTransport()
            } else {
                buttonView.setBackgroundColor(Color.TRANSPARENT)
                buttonView.isEnabled = true
            }
        }
        viewModel.isShowAllTransport.observe(this) {
            if (!it)
                binding.layoutSecond.allTransport.isChecked = false
        }
        // This redraws the lists on each change, besides the navigator callback.
        viewModel.specialNotifyTrigger.observe(this) {
            notifyAdapter()
        }
        // An exception thrown while setting up remote config is recorded to Crashlytics and
        // doesn't abort onCreate. A failed fetch only yields an unsuccessful task, which is
        // ignored.
        try {
            val remoteConfig = Firebase.remoteConfig
            val configSettings = remoteConfigSettings {
                // Fetched values stay cached for at least 600 seconds before another fetch goes to
                // the server.
                minimumFetchIntervalInSeconds = 600
            }
            remoteConfig.setConfigSettingsAsync(configSettings)
            // Values from remote_config_defaults are returned for any key that hasn't been fetched
            // yet.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)


            // Passing the activity scopes the listener to it, so the callback is removed when the
            // activity stops.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // The dialog appears only when the activated config sets problem to true.
                        // Its texts are assigned before the transaction commits, so they are in
                        // place when its view is created.
                        if (remoteConfig.getBoolean("problem")) {
                            val dialog = GoodbyeDialog()
                            dialog.header = remoteConfig.getString("header")
                            dialog.text1 = remoteConfig.getString("text1")
                            dialog.text2 = remoteConfig.getString("text2")
                            // The dialog is added with no container and an empty tag, so it is
                            // shown as a dialog window, not placed in the layout.
                            supportFragmentManager
                                .beginTransaction()
                                .add(dialog, "")
                                .commit()
                        }
                    }
                }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * The receiver follows the system location switch: when location is turned on it starts the
     * overlay's location updates, and when it is turned off it stops them. It uses
     * locationOverlay, which configureMap assigns earlier in onCreate.
     */
    private fun configureReceiver() {
        filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
                    val locationManager =
                        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    if (LocationManagerCompat.isLocationEnabled(locationManager)) {
                        locationOverlay.enableMyLocation()
                    } else {
                        locationOverlay.disableMyLocation()
                    }
                }
            }
        }
    }

    private fun configureMap() {
        // osmdroid settings are loaded from the "shared" preferences before the map view is
        // configured.
        Configuration.getInstance().load(this, this.getSharedPreferences("shared", MODE_PRIVATE))
        binding.map.setTileSource(TileSourceFactory.MAPNIK)
        // Zoom buttons are hidden; pinch zoom through multi-touch replaces them.
        binding.map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        binding.map.setMultiTouchControls(true)
        // The map starts centred on fixed coordinates at zoom 13.5.
        binding.map.controller.setCenter(GeoPoint(49.526347313271266, 25.604783468016834))
        binding.map.controller.setZoom(13.5)
        // This keeps room for at least 20 tiles in the in-memory tile cache.
        binding.map.tileProvider.tileCache.ensureCapacity(20)

        locationOverlay = MyLocationNewOverlay(GpsMyLocationProvider(this), binding.map)
        // Each icon is decoded, copied into a mutable ARGB_8888 bitmap, and scaled to a 28 by 28
        // dp square, converted to pixels by dp.
        val personIcon = BitmapFactory.decodeResource(App.instance.resources, R.drawable.placeholder)
            .copy(Bitmap.Config.ARGB_8888, true)
            .let {
                Bitmap.createScaledBitmap(it, App.instance.dp(28), App.instance.dp(28), true)
            }
        val directionIcon = BitmapFactory.decodeResource(App.instance.resources, R.drawable.placeholder2)
            .copy(Bitmap.Config.ARGB_8888, true)
            .let {
                Bitmap.createScaledBitmap(it, App.instance.dp(28), App.instance.dp(28), true)
            }
        locationOverlay.setPersonIcon(personIcon)
        // An anchor of 0.5, 0.5 centres the icon on the reported position.
        locationOverlay.setPersonAnchor(0.5f, 0.5f)
        locationOverlay.setDirectionIcon(directionIcon)
        locationOverlay.setDirectionAnchor(0.5f, 0.5f)
        // The map stays where the user leaves it instead of panning to follow the location.
        locationOverlay.disableFollowLocation()
        locationOverlay.isDrawAccuracyEnabled = false
        binding.map.overlays.add(locationOverlay)
    }

    override fun onResume() {
        super.onResume()
        binding.map.onResume()
        // This pairs with unregisterReceiver in onPause. Unregistering a receiver that isn't
        // registered throws, so the two calls must stay in these matching callbacks.
        registerReceiver(receiver, filter)
        // connect runs on every resume, but disconnect runs only in onStop, so a pause and resume
        // without a stop calls connect again with no disconnect in between.
        viewModel.socket.connect()
    }

    override fun onPause() {
        super.onPause()
        binding.map.onPause()
        unregisterReceiver(receiver)
    }

    override fun onStop() {
        super.onStop()
        viewModel.socket.disconnect()

    }
    override fun onDestroy() {
        super.onDestroy()
        // Picks are kept through configuration changes, when the view model and its tracks survive.
        if (!isChangingConfigurations) viewModel.clearSelected()
    }

    /**
     * Every row of both lists is redrawn, because the adapters aren't told which items changed.
     */
    override fun notifyAdapter() {
        busAdapter.notifyDataSetChanged()
        trolleyAdapter.notifyDataSetChanged()
    }

}
