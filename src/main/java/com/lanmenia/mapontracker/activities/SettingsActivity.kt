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
import viewmodel.SettingsViewModel
import factory.ViewModelFactoryProvider
import schedulers.observeForUI
import schedulers.observeForUISingle
import base.BaseActivity
import base.ResourceIds

class SettingsActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    private val viewModelFactory by lazy {
        ViewModelFactoryProvider.create(application as com.lanmenia.mapontracker.Application)
    }

    /**
     * Created lazily, so the view model is first obtained from the provider when onCreate or a
     * callback first uses it.
     */
    private val viewModel: SettingsViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(SettingsViewModel::class.java)
    }

    private val component by lazy {
        (application as com.lanmenia.mapontracker.Application).getTrackerPreferencesComponent().trackingPrefs()
    }

    private val fromCallback =  TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        viewModel.setTime("from_time", hourOfDay, minute)
        // The label is redrawn from the view model's day after setTime. If that day is null, the
        // label keeps its old text.
        if (viewModel.day != null) {
            bindDay(viewModel.day!!)
        }
    }

    private val toCallback = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        viewModel.setTime("to_time", hourOfDay, minute)
        if (viewModel.day != null) {
            bindDay(viewModel.day!!)
        }
    }

    private fun bindWeeks(week: Week) = with(week) {
        findViewById<TextView>(ResourceIds.monday).isSelected = monday
        findViewById<TextView>(ResourceIds.tuesday).isSelected = tuesday
        findViewById<TextView>(ResourceIds.wednesday).isSelected = wednesday
        findViewById<TextView>(ResourceIds.thursday).isSelected = thursday
        findViewById<TextView>(ResourceIds.friday).isSelected = friday
        findViewById<TextView>(ResourceIds.saturday).isSelected = saturday
        findViewById<TextView>(ResourceIds.sunday).isSelected = sunday
    }

    /**
     * Both labels use the same R.string.time format, with hour and minute each passed through
     * getDoubleDigit.
     */
    private fun bindDay(day: Day) = with(day) {
        findViewById<TextView>(ResourceIds.tvFrom).text = String.format(
            getString(R.string.time),
            getDoubleDigit(fromHour),
            getDoubleDigit(fromMinute)
        )
        findViewById<TextView>(ResourceIds.tvTo).text =
            String.format(
                getString(R.string.time),
                getDoubleDigit(toHour),
                getDoubleDigit(toMinute)
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        val toolbar = findViewById<Toolbar>(ResourceIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar.titleWithArrow(R.string.settings)

        // Both the week selection and the from and to labels are filled from one user load. On
        // failure, the settings-load error is shown through finishingShortToast.
        viewModel.user()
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The success and failure callbacks run on the main thread so they can show toasts.
            R.id.action_save ->
                viewModel.save()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        finishingShortToast(R.string.settings_saved)
                    }, {
                        shortToast(getString(R.string.failed_to_save_settings))
                    }).addTo(disposables)
        }
        // Every item is reported as handled, including ids with no branch here.
        return true
    }

    override fun onStart() {
        super.onStart()
        // The click streams are subscribed here rather than in onCreate because onStop clears
        // them. Subscribing again on each start keeps exactly one listener per view, so one tap
        // opens one dialog.
        RxView.clicks(findViewById<RelativeLayout>(ResourceIds.rlFrom))
            .compose(observeForUI())
            .subscribe {
                // The final true shows the picker in 24-hour mode. Its start hour and minute come
                // from the view model's current from time.
                TimePickerDialog(
                    this,
                    fromCallback,
                    viewModel.from().first,
                    viewModel.from().second,
                    true
                ).show()
            }.addTo(disposables)


        RxView.clicks(findViewById<RelativeLayout>(ResourceIds.rlTo))
            .compose(observeForUI())
            .subscribe {
                // Same as the from picker, but reads and writes the to time.
                TimePickerDialog(
                    this,
                    toCallback,
                    viewModel.to().first,
                    viewModel.to().second,
                    true
                ).show()
            }.addTo(disposables)

        RxView.clicks(findViewById<TextView>(ResourceIds.monday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.monday).isSelected }
            .subscribe {
                viewModel.updateDay("monday", !it)
                findViewById<TextView>(ResourceIds.monday).isSelected = !it
            }.addTo(disposables)

        RxView.clicks(findViewById<TextView>(ResourceIds.tuesday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.tuesday).isSelected }
            .subscribe {
                viewModel.updateDay("tuesday", !it)
                findViewById<TextView>(ResourceIds.tuesday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(ResourceIds.wednesday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.wednesday).isSelected }
            .subscribe {
                viewModel.updateDay("wednesday", !it)
                findViewById<TextView>(ResourceIds.wednesday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(ResourceIds.thursday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.thursday).isSelected }
            .subscribe {
                viewModel.updateDay("thursday", !it)
                findViewById<TextView>(ResourceIds.thursday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(ResourceIds.friday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.friday).isSelected }
            .subscribe {
                viewModel.updateDay("friday", !it)
                findViewById<TextView>(ResourceIds.friday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(ResourceIds.saturday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.saturday).isSelected }
            .subscribe {
                viewModel.updateDay("saturday", !it)
                findViewById<TextView>(ResourceIds.saturday).isSelected = !it
            }.addTo(disposables)


        RxView.clicks(findViewById<TextView>(ResourceIds.sunday))
            .compose(observeForUI())
            .map { findViewById<TextView>(ResourceIds.sunday).isSelected }
            .subscribe {
                viewModel.updateDay("sunday", !it)
                findViewById<TextView>(ResourceIds.sunday).isSelected = !it
            }.addTo(disposables)
    }

    override fun onStop() {
        super.onStop()
        // clear() rather than dispose() keeps the composite usable, so onStart can add the click
        // subscriptions again. Clearing also stops any pending user load or save, so its result no
        // longer reaches this screen.
        disposables.clear()
    }

}
