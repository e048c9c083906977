/*
 * Runs the login screen: the email and password fields enable the login button, and the view
 * model's loading flag switches between a progress view and the form. A login tap sends the
 * credentials through the view model. A response with a non-empty key is written to the user DAO
 * off the main thread, the device is then authenticated, and the app moves to ConnectionActivity.
 * Every subscription is made in onStart and cleared in onStop, so each start builds a fresh set.
 */
package com.lanmenia.mapontracker.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import base.BaseActivity
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.BuildConfig
import com.lanmenia.mapontracker.R
import com.lanmenia.mapontracker.models.Authorization
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.week.Week
import com.lanmenia.mapontracker.utils.addTo
import com.lanmenia.mapontracker.utils.md5
import com.lanmenia.mapontracker.utils.startWeb
import factory.ViewModelFactoryProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.observable.ObservableFromCallable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import kotlinx.android.synthetic.main.login_activity.*
import reactive.MainScheduler
import app.viewmodel.LoginViewModel

class LoginActivity : BaseActivity() {

    private val viewModelFactory by lazy { ViewModelFactoryProvider.create(application as Application) }
    private val viewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory).get(LoginViewModel::class.java)
    }

    private val userDao by lazy { (application as Application).userComponent.userDao() }

    /**
     * Cleared rather than disposed in onStop, so the same container can take the subscriptions
     * added by the next onStart.
     */
    private val disposables = CompositeDisposable()
    /**
     * Stays empty until handleAuthorization sees a non-empty key. That runs before the save step,
     * so checkDeviceInfo always reads the key of the login that was just saved.
     */
    private var authKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)

        setupLoginTexts()
    }

    override fun onStart() {
        super.onStart()

        // Skipping the initial value means neither field emits its current text at subscription,
        // only later edits.
        val emailChanges = RxTextView.textChanges(emailInput)
            .skipInitialValue()
            .map { it.toString() }

        val passwordChanges = RxTextView.textChanges(passwordInput)
            .skipInitialValue()
            .map { it.toString() }

        val credentialsChanges = emailChanges
            .compose(MainScheduler.combineLatestPair(passwordChanges))
            .compose(MainScheduler.observeForUI())

        // Each emitted pair carries the email first and the password second, in the order
        // isValidCredentials takes them.
        credentialsChanges
            .map { viewModel.isValidCredentials(it.first, it.second) }
            .subscribe(::setLoginButtonEnabled)
            .addTo(disposables)

        viewModel.getLoading()
            .compose(MainScheduler.observeForUI())
            .subscribe(::handleLoading)
            .addTo(disposables)

        RxView.clicks(openWebsiteText)
            .compose(MainScheduler.observeForUI())
            .subscribe(::openWebsite)
            .addTo(disposables)

        // A failed request is handled inside the flatMap, so later taps still log in.
        RxView.clicks(loginButton)
            .flatMap {
                // The fields are read again at the moment of the tap rather than taken from the
                // combined stream, and the password is passed through md5 before it is sent.
                requestLogin()
                    .doOnError(::onAuthorizationError)
                    .onErrorResumeNext(Observable.empty())
            }
            .doOnNext(::handleAuthorization)
            .filter(::hasKey)
            .flatMap(::saveAuthorization)
            .compose(MainScheduler.observeForUI())
            .subscribe(::onLoginSaved, ::onLoginError)
            .addTo(disposables)
    }

    private fun checkDeviceInfo() {
        // Both success and failure lead to ConnectionActivity, so the result of device
        // authentication never stops navigation.
        viewModel.authenticateDevice(authKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                startConnectionActivity()
            }, {
                startConnectionActivity()
            })
            .addTo(disposables)
    }

    private fun showInvalidDataErrors() {
        emailLayout.error = getString(R.string.invalid_data)
        passwordLayout.error = getString(R.string.invalid_data)
    }

    private fun setLoginButtonEnabled(enabled: Boolean) {
        loginButton.isEnabled = enabled
    }

    private fun handleLoading(loading: Boolean) {
        showLoading(loading)
    }

    /**
     * Results come back on the main thread, so doOnError and handleAuthorization can set field
     * errors directly.
     */
    private fun requestLogin() = viewModel.login(
        emailInput.text.toString(),
        passwordInput.text.toString().md5()
    )
        .observeOn(AndroidSchedulers.mainThread())

    private fun handleAuthorization(authorization: Authorization) {
        val key = authorization.key

        if (key.isNullOrEmpty()) {
            showInvalidDataErrors()
        } else {
            authKey = key
        }
    }

    private fun onAuthorizationError(throwable: Throwable) {
        showInvalidDataErrors()
    }

    private fun hasKey(authorization: Authorization) = !authorization.key.isNullOrEmpty()

    /**
     * The callable returns Unit, so the stream emits one Unit once the DAO write has finished on
     * the io scheduler, or an error if the write throws.
     */
    private fun saveAuthorization(authorization: Authorization): Observable<Unit> {
        return ObservableFromCallable(Callable { storeUser(authorization) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun storeUser(authorization: Authorization) {
        // Apart from the key, every field is a fixed default: all seven Week flags are true and
        // the Day values are constant.
        val user = User(
            authorization.key.orEmpty(),
            false,
            Week(true, true, true, true, true, true, true),
            Day(0, 0, 23, 59),
            false
        )

        userDao.user(user)
    }

    private fun onLoginSaved(unit: Unit?) {
        checkDeviceInfo()
    }

    private fun onLoginError(throwable: Throwable) {
        showInvalidDataErrors()
    }

    private fun startConnectionActivity() {
        val intent = Intent(this, ConnectionActivity::class.java)
        // Clearing the task removes this activity from the back stack, so Back from the next
        // screen does not return to login.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun showLoading(loading: Boolean) {
        // The two layouts are always given opposite visibility, so the form is hidden while
        // loading.
        if (loading) {
            loadingLayout.visibility = View.VISIBLE
            formLayout.visibility = View.GONE
        } else {
            loadingLayout.visibility = View.GONE
            formLayout.visibility = View.VISIBLE
        }
    }

    private fun setupLoginTexts() {
        // The description format string takes the app name and the company name as its two
        // arguments, in that order.
        descriptionText.text = String.format(
            getString(R.string.login_description_2),
            getString(R.string.app_name),
            getString(R.string.company_name)
        )

        // The website link is shown for only one application id, and the partner text for three
        // others.
        openWebsiteText.visibility = when (BuildConfig.APPLICATION_ID) {
            "com.lanmenia.mapontracker" -> View.VISIBLE
            else -> View.GONE
        }

        val shouldShowPartnerText = BuildConfig.APPLICATION_ID == "com.fleetone.tracker" ||
            BuildConfig.APPLICATION_ID == "ch.fleettwo.tracker" ||
            BuildConfig.APPLICATION_ID == "com.fleetthree.pt"

        partnerText.visibility = if (shouldShowPartnerText) View.VISIBLE else View.GONE
    }

    private fun openWebsite(click: Any) {
        startWeb("https://fleet.example")
    }

    override fun onStop() {
        super.onStop()

        // Ends the button, loading and click subscriptions, so a login in flight is dropped if the
        // screen stops.
        disposables.clear()
    }
}
