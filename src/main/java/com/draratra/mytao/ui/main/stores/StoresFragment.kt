/*
 * Shows stores on a map and in a list, found either from the device location or from a typed
 * search within a country picked in a spinner. When the view is created, it fills the spinner with
 * the countries that have stores and wires the search and map/list controls. Once the map is
 * ready, it asks for fine location: with permission, location fixes feed getStoresByLocation;
 * without it, the remote default search location is queried. Every result goes through
 * displayStoresWithTravelDuration, which keeps at most ten stores, fills the adapter, places
 * markers whose snippet packs the store fields, and fetches driving and walking durations one
 * store at a time. The nested Callback zooms the camera once and falls back to the default search
 * when location is unavailable, while marker taps open a dialog to call, see details or start
 * navigation.
 */
package com.draratra.mytao.ui.main.stores

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.direction.DirectionManager
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.store.StoreManager
import com.draratra.mytao.data.api.store.dto.StoreDTO
import com.draratra.mytao.data.api.store.model.StoreGeoPointModel
import com.draratra.mytao.data.api.store.model.StoreModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The base fragment supplies progressSubject; every load here pushes false into it when it ends,
 * on success and on error alike.
 */
class StoresFragment : MainActivityBaseFragment() {

    /**
     * Set when getMapAsync delivers the map; displayStoresWithTravelDuration reads it to clear and
     * place markers.
     */
    var googleMap: GoogleMap? = null
    var googleApiClient: GoogleApiClient? = null
    /**
     * Holds the dialog on screen so its own buttons can dismiss it; the French city prompt resets
     * it to null on OK.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Field indexes into the marker snippet, in the order the snippet is built in
     * displayStoresWithTravelDuration; getDataFromMarker also takes them as its selector.
     */
    val TYPE_STORE_NAME = 0
    val TYPE_STORE_ADDRESS = 1
    val TYPE_STORE_POSTAL = 2
    val TYPE_STORE_PHONE = 3
    val TYPE_STORE_ID = 4
    val TYPE_STORE_URL = 5

    var mapView: MapView? = null

    /**
     * Becomes true once stores were loaded from a first location fix or from the default-location
     * fallback, so Callback.onLocationAvailability falls back at most once and never after a fix.
     */
    var hasLoadedLocation = false

    /**
     * Created only when location permission is granted; onDestroyView removes its updates.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var countriesDisposable: Disposable? = null
    /**
     * Replaced on each search and disposed in onDestroyView.
     */
    private var searchDisposable: Disposable? = null

    /**
     * Lowercased ISO codes, one per spinner entry in the same order; a country without isocode
     * contributes an empty string.
     */
    val countryCodes = ArrayList<String>()

    companion object {
        // Arguments are an empty Bundle; the fragment reads nothing from them.
        fun newInstance(): StoresFragment {
            val args = Bundle()
            val fragment = StoresFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.stores_fragment
    }

    override fun initTitle() {
        redToolbar()
        hideStoresButton()
        setTitle(R.string.menu_stores_string)
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_stores))
    }

    /**
     * MapView needs its lifecycle forwarded by hand: onCreate here with the saved state, then
     * onResume, onPause and onDestroy in the overrides below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        mapView = view.findViewById(R.id.map)
        mapView?.onCreate(savedInstanceState)

        return view
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onDestroyView() {
        // Location updates and store answers touch this view, so they end with it.
        locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
        googleApiClient?.disconnect()
        countriesDisposable?.dispose()
        searchDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * init reads every control through requireView, so it can only run from here on; the adapter
     * is attached first so any later clear or add shows in the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup recycler view
        requireView().findViewById<RecyclerView>(R.id.rvStores)?.adapter = storesAdapter

        closeDrawer()
        initTitle()
        tagAnalytics()
        loadApiData()
        init()
    }

    /**
     * Wires the search box, the map/list toggle and the map; the map part runs later, when
     * getMapAsync delivers the GoogleMap.
     */
    fun init() {

        // Toggles the search box; the arrow icon is turned to 270 degrees when the box opens and
        // back to 90 when it closes.
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlShowSearch).setOnClickListener {
            if (requireView().findViewById<LinearLayout>(R.id.llSearchBox).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.llSearchBox).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivShowSearch).rotation = 90f
            } else {
                requireView().findViewById<LinearLayout>(R.id.llSearchBox).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivShowSearch).rotation = 270f
            }
        }

        // Map mode only hides the list and swaps the icons; nothing is reloaded.
        requireView().findViewById<ImageView>(R.id.ivMap).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.ivMap).setImageResource(R.drawable.stores_map_on)
            requireView().findViewById<ImageView>(R.id.ivList).setImageResource(R.drawable.stores_list_off)
            requireView().findViewById<RecyclerView>(R.id.rvStores).visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.ivList).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.ivMap).setImageResource(R.drawable.stores_map_off)
            requireView().findViewById<ImageView>(R.id.ivList).setImageResource(R.drawable.stores_list_on)
            requireView().findViewById<RecyclerView>(R.id.rvStores).visibility = View.VISIBLE
        }

        // Returning true marks every editor action as handled, whether it is a search or not.
        requireView().findViewById<EditText>(R.id.etSearch).setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // validate spinner
                if (requireView().findViewById<Spinner>(R.id.spCountry).selectedItemPosition != AdapterView.INVALID_POSITION) {
                    // A selected country is required because getStoresBySearchTerms looks up the
                    // country code by the spinner position.
                    getStoresBySearchTerms(requireView().findViewById<EditText>(R.id.etSearch).text.toString())
                    AppUtils.hideKeyboard(requireContext(), requireView().findViewById<EditText>(R.id.etSearch).windowToken)
                }
            }
            true
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlSearch).setOnClickListener {
            // validate spinner
            if (requireView().findViewById<Spinner>(R.id.spCountry).selectedItemPosition != AdapterView.INVALID_POSITION) {
                // countryCodes[i] corresponds to spinner entry i because both are filled in the
                // same loop in loadApiData.
                val countryIso: String = countryCodes[requireView().findViewById<Spinner>(R.id.spCountry).selectedItemPosition]
                val location: String = requireView().findViewById<EditText>(R.id.etSearch).text.toString()

                // check for french location
                if (countryIso == "fr" && location.replace(" ", "") == "") {
                    // For fr, a field that is empty or only spaces stops with a prompt, e.g. "  "
                    // becomes "" after the replace; for any other country the text is searched as
                    // typed, even empty.
                    alertDialog = AlertDialog.Builder(context)
                            .setMessage(R.string.stores_error_city_not_filled)
                            .setPositiveButton(R.string.button_ok) { _, _ -> alertDialog = null }
                            .setCancelable(false)
                            .show()
                    return@setOnClickListener
                }
                getStoresBySearchTerms(location)
                AppUtils.hideKeyboard(requireContext(), requireView().findViewById<EditText>(R.id.etSearch).windowToken)
            }
        }

        // Everything below runs once the map is ready, so the permission result can switch the
        // my-location layer on this map.
        requireView().findViewById<MapView>(R.id.map).getMapAsync { googleMap ->
            this.googleMap = googleMap
            // The same rxPermissions is reused later by the call button in the marker dialog.
            val rxPermissions = RxPermissions(this)
            rxPermissions
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe({ granted ->
                        googleMap.isMyLocationEnabled = granted

                        if (granted) {
                            if (activity != null) {
                                // With permission two location sources start: this
                                // GoogleApiClient, whose connection callback asks for a fix to
                                // load nearby stores, and the fused client below, whose Callback
                                // only moves the camera and handles unavailability.
                                googleApiClient = GoogleApiClient.Builder(activity!!)
                                        .addApi(LocationServices.API)
                                        .addConnectionCallbacks(connectionCallbacks)
                                        .build()
                                googleApiClient?.connect()

                                // show the map/list toggle buttons when permission is granted
                                requireView().findViewById<ImageView>(R.id.ivMap)?.visibility = View.VISIBLE
                                requireView().findViewById<ImageView>(R.id.ivList)?.visibility = View.VISIBLE

                                if (googleMap != null)
                                    // Callback keeps the fragment so its availability handler can
                                    // run the default search.
                                    locationCallback = Callback(this.googleMap!!, this)

                                val locationRequest = LocationRequest()
                                // High-accuracy updates about every 10 s (10000 ms), and never
                                // more often than every 2 s (2000 ms).
                                locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                                locationRequest.interval = 10000
                                locationRequest.fastestInterval = 2000
                                val settingsBuilder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                                val settingsClient = LocationServices.getSettingsClient(requireContext())
                                settingsClient.checkLocationSettings(settingsBuilder.build())
                                fusedLocationClient = FusedLocationProviderClient(requireContext())
                                // Updates go to Callback on the current thread's looper until
                                // onDestroyView removes them.
                                fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
                            }
                        } else {
                            Log.w(StoresFragment::class.java.simpleName, "Geolocation access is denied")
                            // Checked because the permission answer can arrive after the activity
                            // began finishing; without a location source, stores come from the
                            // remote default location and the list is shown instead of the map.
                            if (activity != null && !activity!!.isFinishing) {
                                // fall back to the default search location
                                getStoresBySearchTerms(TaoRemoteConfigManager.getDefaultSearchStoreLocation())

                                // switch to list mode when permission is denied
                                requireView().findViewById<ImageView>(R.id.ivMap)?.setImageResource(R.drawable.stores_map_off)
                                requireView().findViewById<ImageView>(R.id.ivList)?.setImageResource(R.drawable.stores_list_on)
                                requireView().findViewById<RecyclerView>(R.id.rvStores)?.visibility = View.VISIBLE
                            }
                        }
                    }) { throwable -> throwable.printStackTrace() }

            val uiSettings = googleMap.uiSettings
            // Zoom buttons are off; the camera is moved by gestures and by the animateCamera calls
            // in this file.
            uiSettings.isZoomControlsEnabled = false

            // Returning null from getInfoWindow keeps the default frame and lets getInfoContents
            // supply only the inside.
            googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {

                override fun getInfoWindow(marker: Marker): View? {
                    return null
                }

                override fun getInfoContents(currMarker: Marker): View? {
                    val view = activity!!.layoutInflater.inflate(R.layout.store_marker, null)
                    val storeName: String = getDataFromMarker(currMarker, TYPE_STORE_NAME)
                    // Null fields arrive as the text "null": name and street are blanked whole
                    // when they contain it, while the postal line only loses the "null" part, e.g.
                    // "null Town" becomes " Town".
                    view.findViewById<TextView>(R.id.tvMarkerStoreName).text = if (storeName.contains("null")) "" else storeName
                    val storeAddress: String = getDataFromMarker(currMarker, TYPE_STORE_ADDRESS)
                    view.findViewById<TextView>(R.id.tvMarkerStoreAddress).text = if (storeAddress.contains("null")) "" else storeAddress
                    val storePostal: String = getDataFromMarker(currMarker, TYPE_STORE_POSTAL)
                    view.findViewById<TextView>(R.id.tvMarkerStorePostalCode).text = if (storePostal.contains("null")) storePostal.replace("null", "") else storePostal

                    return view
                }
            })

            // Tapping an info window opens a dialog with call, details and drive actions; each
            // action closes it through alertDialog.
            googleMap.setOnInfoWindowClickListener { marker ->
                val markerTitle: String = getDataFromMarker(marker, TYPE_STORE_NAME)
                val markerPhone: String = getDataFromMarker(marker, TYPE_STORE_PHONE)

                val view: View = activity!!.layoutInflater.inflate(R.layout.store_marker_dialog, null)

                // A missing phone reads as "null", so the call row is disabled instead of wired.
                if (markerPhone.contains("null")) {
                    view.findViewById<MaterialRippleLayout>(R.id.mrlMarkerDialogPhone).isEnabled = false
                } else {
                    view.findViewById<TextView>(R.id.tvMarkerDialogPhone).text = String.format(activity!!.getString(R.string.call_string), markerPhone)
                    view.findViewById<MaterialRippleLayout>(R.id.mrlMarkerDialogPhone).setOnClickListener {
                        // The dialog closes before the permission prompt, so the call or toast
                        // follows with no dialog on screen.
                        alertDialog?.dismiss()
                        // ask call permission
                        rxPermissions
                                .request(Manifest.permission.CALL_PHONE)
                                .subscribe { granted ->
                                    run {
                                        if (granted) {
                                            AnalyticsManager.trackEvent(getString(R.string.category_stores), getString(R.string.action_mag_phone), markerTitle)
                                            AppUtils.callPhoneNumber(activity!!, markerPhone)
                                        } else {
                                            Log.w(StoresFragment::class.java.simpleName, "Call access is denied")
                                            Toast.makeText(activity, activity!!.getString(R.string.store_call_disabled), Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                    }
                }

                view.findViewById<MaterialRippleLayout>(R.id.mrlMarkerDialogDetails).setOnClickListener {
                    // Detail navigation gets the marker title and the url field from the snippet.
                    NavigationManager.goToStoreDetail(fragmentManager!!, markerTitle, getDataFromMarker(marker, TYPE_STORE_URL))
                    alertDialog?.dismiss()
                }

                view.findViewById<MaterialRippleLayout>(R.id.mrlMarkerDialogDrive).setOnClickListener {
                    try {
                        AnalyticsManager.trackEvent(getString(R.string.category_stores), getString(R.string.action_mag_gps), markerTitle)
                        // The google.navigation URI asks a navigation app for directions to the
                        // marker; if no activity handles it, startActivity throws
                        // ActivityNotFoundException and the catch shows a toast.
                        val gmmIntentUri = Uri.parse("google.navigation:ll=" + marker.position.latitude + "," + marker.position.longitude)
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        activity!!.startActivity(mapIntent)
                    } catch (e: Exception) {
                        Toast.makeText(activity, getString(R.string.msg_no_map_found_string), Toast.LENGTH_SHORT).show()
                    }

                    alertDialog?.dismiss()
                }

                // The message is the street, then the postal line, each with "null" removed, e.g.
                // street "null" and postal "75001 Town" give "\n75001 Town".
                alertDialog = AlertDialog.Builder(activity)
                        .setTitle(markerTitle)
                        .setMessage(getDataFromMarker(marker, TYPE_STORE_ADDRESS).replace("null", "") +
                                "\n" + getDataFromMarker(marker, TYPE_STORE_POSTAL).replace("null", ""))
                        .setView(view)
                        .show()
            }
        }
    }

    /**
     * Splits the snippet again on every call, with nothing cached between fields; any dataType
     * outside 0..5 falls back to the name.
     */
    private fun getDataFromMarker(marker: Marker, dataType: Int): String {
        // The snippet holds six fields joined by "<;>" in the order name, street, "postal town",
        // phone, id, url, as built below. The indexes below depend on that order. Null fields
        // arrive as the text "null" through string concatenation, which is why callers test for
        // and strip "null".
        val data = marker.snippet.split("<;>".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (dataType == TYPE_STORE_NAME)
            return data[TYPE_STORE_NAME]
        else if (dataType == TYPE_STORE_ADDRESS)
            return data[TYPE_STORE_ADDRESS]
        else if (dataType == TYPE_STORE_POSTAL)
            return data[TYPE_STORE_POSTAL]
        else if (dataType == TYPE_STORE_PHONE)
            return data[TYPE_STORE_PHONE]
        else if (dataType == TYPE_STORE_ID)
            return data[TYPE_STORE_ID]
        else if (dataType == TYPE_STORE_URL)
            return data[TYPE_STORE_URL]

        return data[TYPE_STORE_NAME]
    }

    @SuppressLint("CheckResult")
    override fun loadApiData() {
        super.loadApiData()

        // load countries
        countriesDisposable = StoreManager.getCountriesWhenExistStores()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ countries ->
                    val countriesList = ArrayList<String>()
                    // Clearing before refilling keeps countryCodes the same length as the new
                    // spinner list if the countries load again.
                    this.countryCodes.clear()

                    for (country in countries) {
                        countriesList.add(country.name!!)
                        countryCodes.add(country.isocode.orEmpty().toLowerCase())
                    }

                    val spinnerArrayAdapter = ArrayAdapter(requireContext(), R.layout.spinner_item, countriesList)
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown)
                    requireView().findViewById<Spinner>(R.id.spCountry).adapter = spinnerArrayAdapter

                    // set current user country as default selected country
                    val userSelectedCountry = countryCodes.indexOf(AppPrefs.currentCountry!!.isoCode!!.toLowerCase())
                    // With codes [be, fr] and user country de, indexOf returns -1, so position 1
                    // (fr) is selected; a user country of be would select position 0.
                    requireView().findViewById<Spinner>(R.id.spCountry).setSelection(if (userSelectedCountry == -1) countryCodes.indexOf("fr") else userSelectedCountry)
                    // Progress turns off on both outcomes, so a failed country load does not leave
                    // the base progress showing.
                    this.progressSubject?.onNext(false)
                }) { throwable ->
                    run {
                        AppLog.error(throwable.localizedMessage)
                        this.progressSubject?.onNext(false)
                    }
                }

    }

    /**
     * getOrNull passes null as the country when no entry is selected (position -1) or the codes
     * are not loaded yet, instead of throwing.
     */
    @SuppressLint("CheckResult")
    fun getStoresBySearchTerms(searchTerms: String) {
        // The small country progress bar is hidden again on both outcomes below.
        requireView().findViewById<ProgressBar>(R.id.pbCountry)?.visibility = View.VISIBLE

        super.loadApiData()
        // A new search ends the one still in flight, whose answer would replace this one's list.
        searchDisposable?.dispose()
        searchDisposable = StoreManager.getStoresBySearch(searchTerms, countryCodes.getOrNull(requireView().findViewById<Spinner>(R.id.spCountry).selectedItemPosition))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ storesList: List<StoreModel> ->
                    Log.d("Tao-Stores", "Size: " + storesList.size)
                    // Results replace the list and the markers through the same path that location
                    // results use.
                    displayStoresWithTravelDuration(storesList)
                    this.progressSubject?.onNext(false)
                    requireView().findViewById<ProgressBar>(R.id.pbCountry)?.visibility = View.GONE
                }) { throwable -> run {
                    AppLog.error(throwable.localizedMessage)
                    this.progressSubject?.onNext(false)
                    requireView().findViewById<ProgressBar>(R.id.pbCountry)?.visibility = View.GONE
                }
                }
    }

    /**
     * The request starts one second after the call, on a Handler bound to the calling thread's
     * looper.
     */
    @SuppressLint("CheckResult")
    fun getStoresByLocation(latitude: Double, longitude: Double) {
        super.loadApiData()
        Handler().postDelayed({
            // This subscription is not stored, so onDestroyView cannot dispose it; the isAdded
            // checks keep a late answer from reaching a removed fragment.
            StoreManager.getStoresByLocation(latitude, longitude)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ storeFinderSearchResponseModel ->
                        if (isAdded) {
                            displayStoresWithTravelDuration(storeFinderSearchResponseModel.result?.storesList!!)
                            this.progressSubject?.onNext(false)
                        }
                    }) { throwable -> run {
                        if (isAdded) {
                            AppLog.error(throwable.localizedMessage)
                            this.progressSubject?.onNext(false)
                        }
                    }
                    }
        }, 1000)

    }

    /**
     * Single-use: the first fix unregisters this listener from the GoogleApiClient, loads nearby
     * stores and sets hasLoadedLocation so Callback's fallback no longer fires.
     */
    private val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
            getStoresByLocation(location.latitude, location.longitude)

            hasLoadedLocation = true
        }
    }

    private val connectionCallbacks = object : GoogleApiClient.ConnectionCallbacks {

        override fun onConnected(bundle: Bundle?) {
            // FusedLocationApi requires a connected client, so updates are requested only from
            // onConnected; they arrive at locationListener.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient,
                    LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                    locationListener,
                    Looper.myLooper())
        }

        override fun onConnectionSuspended(i: Int) {
            Log.d(StoresFragment::class.java.simpleName, "[onConnectionSuspended]: $i")
        }
    }

    /**
     * Tapping a list row opens the store detail with the DTO's name and url; a null DTO does
     * nothing.
     */
    internal val storesAdapter = StoresAdapter { dto -> dto?.let { NavigationManager.goToStoreDetail(fragmentManager!!, dto.name, dto.url) } }

    /**
     * Set only when location permission is granted; stays null otherwise, and the zoomIn write
     * below is then skipped.
     */
    private var locationCallback: Callback? = null

    /**
     * Must run on the main thread because it changes the adapter and the map; the adapter is
     * cleared even when no context is attached and nothing else happens.
     */
    fun displayStoresWithTravelDuration(stores: List<StoreModel>) {
        Log.d("Tao-Stores", "Size: " + stores.size)

        storesAdapter.clear()
        context?.let {
            val storeList = ArrayList<StoreModel>()

            // only 10 stores
            for (j in 0..Math.min(10, stores.size) - 1) {
                Log.d("Tao-Stores", "Store: " + stores[j].name)
                storeList.add(stores[j])
                storesAdapter.add(StoreDTO(it, stores[j]))
            }

            // Progress turns on here, and the worker thread turns it off after the last direction
            // request was sent, not after its answers arrive.
            this.progressSubject?.onNext(true)

            // Every travel duration is measured from this fixed point, not from the device
            // location.
            val position = StoreGeoPointModel(50.6337135, 3.0832756)

            // The requests go out from a background thread so the 510 ms pauses between them do
            // not block the main thread; answers are observed on the main thread because they
            // change the stores and the adapter.
            Thread(Runnable {
                for (i in 0..storeList.size - 1) {
                    val store = storeList[i]

                    // The walking request starts only after the driving answer arrives, so both
                    // times are set together in the inner handler.
                    DirectionManager
                            .getDirections(position.latitude,
                                    position.longitude,
                                    store.geoPoint.latitude,
                                    store.geoPoint.longitude,
                                    "driving",
                                    TaoApp.app.getString(R.string.maps_api_key))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ carDirectionModel ->
                                DirectionManager
                                        .getDirections(position.latitude,
                                                position.longitude,
                                                store.geoPoint.latitude,
                                                store.geoPoint.longitude,
                                                "walking",
                                                TaoApp.app.getString(R.string.maps_api_key))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ walkModel ->
                                            store.carTime = carDirectionModel.routes[0].legs[0].duration.text
                                            // Only the first route's first leg is read; an answer
                                            // without routes throws inside onNext, which RxJava
                                            // passes to the error handler below.
                                            store.walkTime = walkModel.routes[0].legs[0].duration.text
                                            // Adapter position i matches storeList index i because
                                            // both are filled in the same loop above.
                                            storesAdapter.notifyItemChanged(i)
                                        }) { throwable ->
                                            run {
                                                AppLog.error(throwable.localizedMessage)
                                            }
                                        }
                            }) { throwable ->
                                run {
                                    AppLog.error(throwable.localizedMessage)
                                }
                            }

                    // space out the direction requests
                    Thread.sleep(510)
                }
                // With ten stores this runs about 5.1 s (10 × 510 ms) after the thread starts.
                this@StoresFragment.progressSubject?.onNext(false)
            }).start()


            // clear existing markers
            googleMap!!.clear()

            // reset markers
            val markers = ArrayList<Marker>()

            for (i in storeList.indices) {
                // Fields are joined as is, e.g. name A, street null, postal 59000 and town T give
                // "A<;>null<;>59000 T<;>…", and the info window later strips the "null".
                val option = MarkerOptions().position(LatLng(storeList[i].geoPoint.latitude, storeList[i].geoPoint.longitude))
                        .title(storeList[i].name)
                        .snippet(storeList[i].name +
                                "<;>" + storeList[i].address.streetName +
                                "<;>" + storeList[i].address.postalCode + " " + storeList[i].address.town +
                                "<;>" + storeList[i].address.phone +
                                "<;>" + storeList[i].id +
                                "<;>" + storeList[i].url)
                markers.add(googleMap!!.addMarker(option))
            }

            // LatLngBounds.Builder.build throws when no point was included, which is why the
            // camera move below waits for at least one marker.
            val bounds = LatLngBounds.Builder()
            for (m in markers) {
                bounds.include(m.position)
            }

            if (markers.size > 0) {
                // Marks the Callback as already zoomed so its first-fix zoom does not pull the
                // camera away from the markers.
                locationCallback?.zoomIn = true
            }

            // Fits all markers into an assumed 550 by 550 pixel area with 5 pixels of padding.
            if (markers.size > 0) googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 550, 550, 5))
        }
    }

    /**
     * Each Callback zooms at most once: on its first location result, or never if
     * displayStoresWithTravelDuration set zoomIn first.
     */
    class Callback(val googleMap: GoogleMap, val storesFragment: StoresFragment) : LocationCallback() {

        var zoomIn = false

        override fun onLocationResult(locationResult: LocationResult?) {
            val location = locationResult!!.lastLocation!!
            val latLng = LatLng(location.latitude, location.longitude)
            if (!zoomIn) {
                zoomIn = true
                // Zoom level 5 centres on the device without fitting any stores.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5f))
            }
        }

        override fun onLocationAvailability(locationAvailabilityResult: LocationAvailability) {
            super.onLocationAvailability(locationAvailabilityResult)

            // Falls back only when nothing has loaded yet, location is reported unavailable, and
            // the fragment is still attached to a live activity.
            if (!storesFragment.hasLoadedLocation && !locationAvailabilityResult.isLocationAvailable
                    && storesFragment.isAdded
                    && storesFragment.activity != null
                    && !storesFragment.activity!!.isFinishing) {
                // fall back to the default search location
                storesFragment.getStoresBySearchTerms(TaoRemoteConfigManager.getDefaultSearchStoreLocation())
                // Set after the search so later availability reports do not search again.
                storesFragment.hasLoadedLocation = true
            }
        }
    }
}
