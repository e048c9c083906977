/*
 * Shows and edits the user's tracking schedule: which weekdays are active and a from/to time
 * window. The user record is loaded once in onCreate and bound to the views. Time and weekday
 * edits go straight into the view model, and the save menu action persists them. All subscriptions
 * share one CompositeDisposable. The click streams are re-created in every onStart and dropped in
 * onStop, so each visible session has exactly one set of listeners.
 */
package com.lanmenia.mapontracker.activities

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.view.RxView
import com.lanmenia.mapontracker.R
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.week.Week
import com.lanmenia.mapontracker.utils.finishingShortToast
import com.lanmenia.mapontracker.utils.getDoubleDigit
import com.lanmenia.mapontracker.utils.addTo
import com.lanmenia.mapontracker.utils.shortToast
import com.lanmenia.mapontracker.utils.titleWithArrow
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.viewmodel.UserSettingsViewModel
import factory.ViewModelFactoryProvider
import reactive.MainScheduler.observeForUI
import reactive.MainScheduler.observeForUISingle
import base.BaseActivity

class SettingsActivity : BaseActivity() {

    /**
     * Collects every subscription in this screen. clear() disposes them but keeps the container
     * usable, so onStart can add new ones after onStop.
     */
    private val disposables = CompositeDisposable()

    private val viewModelFactory by lazy {
        ViewModelFactoryProvider.create(application as com.lanmenia.mapontracker.Application)
    }

    /**
     * Created lazily on first use, which is the getUser call in onCreate. ViewModelProviders keeps
     * the same instance across configuration changes, so unsaved edits survive rotation.
     */
    private val viewModel: UserSettingsViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(UserSettingsViewModel::class.java)
    }

    private val trackingPrefs by lazy {
        (application as com.lanmenia.mapontracker.Application).trackerPreferencesComponent.trackerPreferences()
    }

    /**
     * Stores the picked start time under the "from_time" key. It then rebinds both time labels
     * from the view model's current day, or leaves the labels unchanged when getDay returns null.
     */
    private val fromCallback =  TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        viewModel.setTime("from_time", hourOfDay, minute)
        if (viewModel.getDay() != null) {
            bindDay(viewModel.getDay()!!)
        }
    }

    /**
     * Same as fromCallback but for the "to_time" key; it rebinds both labels too, not only the end
     * label.
     */
    private val toCallback = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        viewModel.setTime("to_time", hourOfDay, minute)
        if (viewModel.getDay() != null) {
            bindDay(viewModel.getDay()!!)
        }
    }

    /**
     * A selected weekday view marks a working day. The click handlers in onStart read isSelected
     * back as the current value, so this binding must run before any toggle to keep the view and
     * the model in step.
     */
    private fun bindWeeks(week: Week) = with(week) {
        findViewById<TextView>(R.id.monday).isSelected = monday
        findViewById<TextView>(R.id.tuesday).isSelected = tuesday
        findViewById<TextView>(R.id.wednesday).isSelected = wednesday
        findViewById<TextView>(R.id.thursday).isSelected = thursday
        findViewById<TextView>(R.id.friday).isSelected = friday
        findViewById<TextView>(R.id.saturday).isSelected = saturday
        findViewById<TextView>(R.id.sunday).isSelected = sunday
    }

    /**
     * Each hour and minute goes through getDoubleDigit before being inserted into the
     * R.string.time format. The same format is used for both the start and end labels.
     */
    private fun bindDay(day: Day) = with(day) {
        findViewById<TextView>(R.id.tvFrom).text = String.format(
            getString(R.string.time),
            getDoubleDigit(fromHour),
            getDoubleDigit(fromMinute)
        )
        findViewById<TextView>(R.id.tvTo).text =
            String.format(
                getString(R.string.time),
                getDoubleDigit(toHour),
                getDoubleDigit(toMinute)
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar.titleWithArrow(R.string.settings)

        // If loading fails, finishingShortToast is called with the retrieval error string instead
        // of binding the weeks and day.
        viewModel.getUser()
            .compose(observeForUISingle())
            .subscribe({ user ->
                bindWeeks(user.week)
                bindDay(user.day)
            }, {
                finishingShortToast(R.string.failed_to_retrieve_settings)
            }).addTo(disposables)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    /**
     * Returns true for every item id, including ids this when does not match.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The result is observed on the main thread so the toast runs on the UI thread.
            // Success and failure use different toast helpers: finishingShortToast for success,
            // shortToast for failure.
            R.id.action_save ->
                viewModel.saveChanges()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        finishingShortToast(R.string.settings_saved)
                    }, {
                        shortToast(getString(R.string.failed_to_save_settings))
                    }).addTo(disposables)
        }
        return true
    }

    /**
     * These subscriptions are added on each start and cleared in onStop, so returning to the
     * screen never stacks duplicate listeners.
     */
    override fun onStart() {
        super.onStart()
        RxView.clicks(findViewById<RelativeLayout>(R.id.rlFrom))
            .compose(observeForUI())
            .subscribe {
                // The dialog opens at the view model's current start time, with first as the hour
                // and second as the minute. The final true selects 24-hour mode.
                TimePickerDialog(
                    this,
                    fromCallback,
                    viewModel.getFromTime().first,
                    viewModel.getFromTime().second,
                    true
                ).show()
            }.addTo(disposables)


        RxView.clicks(findViewById<RelativeLayout>(R.id.rlTo))
            .compose(observeForUI())
            .subscribe {
                TimePickerDialog(
                    this,
                    toCallback,
                    viewModel.getToTime().first,
                    viewModel.getToTime().second,
                    true
                ).show()
            }.addTo(disposables)

        // The map captures the selection state before the toggle. For example, if Monday is
        // selected, a click passes true here, so setDayWorking("monday", false) runs and the view
        // is deselected. The model is updated before the view.
        RxView.clicks(findViewById<TextView>(R.id.monday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.monday).isSelected }
            .subscribe {
                viewModel.setDayWorking("monday", !it)
                findViewById<TextView>(R.id.monday).isSelected = !it
            }.addTo(disposables)

        RxView.clicks(findViewById<TextView>(R.id.tuesday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.tuesday).isSelected }
            .subscribe {
                viewModel.setDayWorking("tuesday", !it)
                findViewById<TextView>(R.id.tuesday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(R.id.wednesday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.wednesday).isSelected }
            .subscribe {
                viewModel.setDayWorking("wednesday", !it)
                findViewById<TextView>(R.id.wednesday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(R.id.thursday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.thursday).isSelected }
            .subscribe {
                viewModel.setDayWorking("thursday", !it)
                findViewById<TextView>(R.id.thursday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(R.id.friday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.friday).isSelected }
            .subscribe {
                viewModel.setDayWorking("friday", !it)
                findViewById<TextView>(R.id.friday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(R.id.saturday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.saturday).isSelected }
            .subscribe {
                viewModel.setDayWorking("saturday", !it)
                findViewById<TextView>(R.id.saturday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(R.id.sunday))
            .compose(observeForUI())
            .map { findViewById<TextView>(R.id.sunday).isSelected }
            .subscribe {
                viewModel.setDayWorking("sunday", !it)
                findViewById<TextView>(R.id.sunday).isSelected = !it
            }.addTo(disposables)
    }

    override fun onStop() {
        super.onStop()
        // Disposing here also cancels a user load or a save that is still in progress when the
        // screen stops.
        disposables.clear()
    }

}
