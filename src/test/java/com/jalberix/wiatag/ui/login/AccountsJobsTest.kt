/*
 * Drives the hosting-account login end to end under Robolectric. Each test registers accounts and
 * tokens in AccountManager, launches MainActivity through LoginRig, and moves from screen to
 * screen by waiting for each controller to reach the top of the router's backstack. It then checks
 * the settings the app stored and the units held by the local hosting API server. setUp starts the
 * tracking server before the API server, because the API server is built with the tracker's port
 * and reports it for every unit. Alice owns two units and bob is blocked; the tests depend on both
 * for list order, refused logins and unit creation.
 */
package com.jalberix.wiatag.ui.login

import android.accounts.Account
import android.accounts.AccountManager
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.gammagps.gammatag.R
import com.jalberix.standin.HostingApiServer
import com.jalberix.wiatag.App
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.login.LoginRig.app
import com.jalberix.wiatag.ui.login.LoginRig.click
import com.jalberix.wiatag.ui.login.LoginRig.launch
import com.jalberix.wiatag.ui.login.LoginRig.set
import com.jalberix.wiatag.ui.login.LoginRig.setting
import com.jalberix.wiatag.ui.login.LoginRig.type
import com.jalberix.wiatag.ui.login.LoginRig.waitFor
import com.jalberix.wiatag.ui.login.LoginRig.waitToast
import com.jalberix.wiatag.ui.login.LoginRig.waitTop
import com.jalberix.wiatag.ui.settings.admin.UnitSettingsScreen
import com.jalberix.wiatag.ui.unit.CreateUnitController
import com.jalberix.wiatag.ui.unit.UnitsController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.TrackingServer

/** Hosting-account login, the account's units and unit creation, against the HTTP API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountsJobsTest {
    /**
     * Started for each test by LoginRig.startServer, which also resets statics. Its port is the
     * server_port the tests expect after a unit is picked or created.
     */
    private lateinit var tracker: TrackingServer
    private lateinit var api: HostingApiServer
    /**
     * A getter rather than a stored value, so each use asks AccountManager for the instance bound
     * to the current Robolectric application.
     */
    private val accounts get() = AccountManager.get(app)

    @Before
    fun setUp() {
        // Must come before the API server is built, since the API server takes this tracker's
        // port.
        tracker = LoginRig.startServer()
        // The hardware type the app's unit search asks for is named after its tracking service.
        val hwType = (app as App).serviceClass.simpleName.removeSuffix("ServiceImpl")
        // The host and tracker port passed here are what the units report. That is why the logins
        // expect this host and the tracker's port in server_host and server_port.
        api = HostingApiServer(0, "127.0.0.1", tracker.port, hwType)
        api.addUser("alice", "tok-a")
        api.addUser("bob", "tok-b")
        // Bob keeps a token the server knows, but the block makes the login refuse it;
        // refusedTokens expects access_denied for him.
        api.blockUser("bob")
        // Units are added out of the order the list test expects ("car 1" before "Van 2"). Picking
        // position 0 must therefore store unit0001 with pw1, not the first unit added.
        api.addUnit("alice", "Van 2", "unit0002", "pw2")
        api.addUnit("alice", "car 1", "unit0001", "pw1")
        api.start()
        // Tells the app where the hosting API is; LoginRig.stop clears it after each test.
        System.setProperty("hosting.api.url", api.url)
    }

    @After
    fun tearDown() {
        api.stop()
        LoginRig.stop(tracker)
    }

    /**
     * Adds the account through the AccountManager shadow under the app's hosting account type and
     * sets its token under "token_type_full_access". Returns the Account.
     */
    private fun account(name: String, token: String) = Account(name, app.getString(R.string.hosting_account_type)).also {
        shadowOf(accounts).addAccount(it)
        accounts.setAuthToken(it, "token_type_full_access", token)
    }

    /** The account list, reached from the login-method choice. */
    private fun accountsScreen(activity: MainActivity = launch().get()): AccountsLoginController {
        // QrLoginController is the login-method choice; its accountNameButton opens the account
        // list.
        click(waitTop(activity, QrLoginController::class.java).view!!, R.id.accountNameButton)
        return waitTop(activity, AccountsLoginController::class.java)
    }

    private fun row(screen: AccountsLoginController, position: Int): RecyclerView.ViewHolder {
        val list = screen.view!!.findViewById<RecyclerView>(R.id.accountsRecyclerView)
        // Rows are bound after layout, so this polls until the RecyclerView has a holder for the
        // position. If the list is shorter, waitFor fails after its timeout.
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /** Logs in with alice's account and waits for her units. */
    private fun units(activity: MainActivity, screen: AccountsLoginController = accountsScreen(activity)): ListView {
        // In the tests that call this, row 0 is alice, so the click logs in with tok-a.
        row(screen, 0).itemView.performClick()
        val list = waitTop(activity, UnitsController::class.java).view!!.findViewById<ListView>(ResourceIds.Id.unitsList)
        // Waits for exactly two entries, because setUp gives alice two units.
        waitFor("units") { list.adapter?.count == 2 }
        return list
    }

    /**
     * Builds the row view through the adapter and passes it to performItemClick, so the ListView's
     * item listener fires as it would on a tap. The id argument is 0.
     */
    private fun pick(list: ListView, position: Int) =
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)

    @Test
    fun accountListsUnitsAndPickingOneLogsIn() {
        account("alice", "tok-a")
        val activity = launch().get()
        val list = units(activity)
        // Names are read from freshly built row views, in adapter order.
        assertEquals(listOf("car 1", "Van 2"), (0..1).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.nameTextView).text.toString() })
        // Position 0 is "car 1". After the mode choice opens, the settings must hold unit0001, pw1
        // and the tracker's host and port.
        pick(list, 0)
        waitTop(activity, ModeSelectController::class.java)
        assertEquals(listOf("unit0001", "127.0.0.1", tracker.port.toString(), "pw1"),
            listOf("unit_id", "server_host", "server_port", "unit_password").map(::setting))
    }

    @Test
    fun refusedTokens() {
        // The test treats row 0 as bob (known but blocked) and row 1 as carol (a token the server
        // does not know).
        account("bob", "tok-b")
        account("carol", "unknown")
        val screen = accountsScreen()
        row(screen, 0).itemView.performClick()
        waitToast(R.string.access_denied)
        // An unknown token sends the user to the authenticator to sign in again.
        row(screen, 1).itemView.performClick()
        // The peek is wrapped in runCatching, so a failing peek counts as "no request yet" while
        // polling.
        waitFor("sign-in again") { runCatching { shadowOf(accounts).peekNextAddAccountOptions() }.getOrNull() != null }
        // The add-account request names carol under key_exists_user, so the same account is signed
        // in again.
        assertEquals("carol", shadowOf(accounts).peekNextAddAccountOptions().getString("key_exists_user"))
        // Neither refusal stores a unit.
        assertEquals("", setting("unit_id"))
    }

    @Test
    fun swipeRemovesTheAccount() {
        account("alice", "tok-a")
        account("dave", "tok-d")
        val screen = accountsScreen()
        // Calls the swipe callback directly instead of simulating a gesture. A right swipe on row
        // 0 removes alice from AccountManager, leaving only dave.
        screen.SwipeDeleteCallback(screen.activity!!).onSwiped(row(screen, 0), ItemTouchHelper.RIGHT)
        val list = screen.view!!.findViewById<RecyclerView>(R.id.accountsRecyclerView)
        waitFor("one row") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("dave"), accounts.accounts.map { it.name })
    }

    private fun createScreen(activity: MainActivity): View {
        // The createUnit button on the units screen opens CreateUnitController.
        click(waitTop(activity, UnitsController::class.java).view!!, ResourceIds.Id.createUnit)
        val view = waitTop(activity, CreateUnitController::class.java).view!!
        // Waits until the form's create button is enabled, which the wait names as the
        // hardware-type lookup, before anything is typed.
        waitFor("hardware type") { view.findViewById<View>(ResourceIds.Id.createUnit).isEnabled }
        return view
    }

    /**
     * Fills name, unique id, password pw3 and phone, then taps create. Field problems show up as
     * errors on the TextInputLayouts, read through error().
     */
    private fun fill(view: View, name: String, uid: String, phone: String) {
        type(view, ResourceIds.Id.unitName, name)
        type(view, ResourceIds.Id.unitUid, uid)
        type(view, ResourceIds.Id.unitPassword, "pw3")
        type(view, ResourceIds.Id.unitPhone, phone)
        click(view, ResourceIds.Id.createUnit)
    }

    /**
     * Null when the layout shows no error.
     */
    private fun error(view: View, layout: Int) = view.findViewById<TextInputLayout>(layout).error?.toString()

    @Test
    fun createsAUnitForThePhone() {
        account("alice", "tok-a")
        val activity = launch().get()
        units(activity)
        // The server must hold the new unit with exactly this name, password and phone. The app
        // must store its id and password with the tracker's host and port.
        fill(createScreen(activity), "Phone 3", "35000003", "+375291234567")
        waitTop(activity, ModeSelectController::class.java)
        val unit = api.findUnit("35000003")
        assertEquals(listOf("Phone 3", "pw3", "+375291234567"), listOf(unit.name, unit.password, unit.phone))
        assertEquals(listOf("35000003", "127.0.0.1", tracker.port.toString(), "pw3"),
            listOf("unit_id", "server_host", "server_port", "unit_password").map(::setting))
    }

    @Test
    fun createUnitErrors() {
        account("alice", "tok-a")
        val activity = launch().get()
        units(activity)
        val view = createScreen(activity)
        // Both the name "abc" and the phone "12345" are refused, each on its own layout.
        fill(view, "abc", "35000003", "12345")
        assertEquals(app.getString(R.string.unit_name_error), error(view, ResourceIds.Id.unitNameLayout))
        assertEquals(app.getString(R.string.unit_phone_error), error(view, ResourceIds.Id.unitPhoneLayout))
        // A unique id that another unit has: the new unit is deleted again.
        fill(view, "Phone 3", "unit0001", "")
        // The toast comes first; the uid layout then carries the specific reason.
        waitToast(R.string.error_creating_unit)
        assertEquals(app.getString(R.string.unit_uid_exists_error), error(view, ResourceIds.Id.unitUidLayout))
        // Polls until findUnit("") returns null, which the wait names as the unit being deleted.
        // It then checks that no unit holds the typed id either.
        waitFor("unit deleted") { api.findUnit("") == null }
        assertNull(api.findUnit("35000003"))
        // A failed creation stores nothing.
        assertEquals("", setting("unit_id"))
    }

    @Test
    fun loginFromUnitSettingsReturnsThere() {
        set("unit_id", "old")
        set("user_mode", "0")
        // With unit_id and user_mode already stored, a launch opens HomeController. So the
        // settings screen and the account list are pushed onto the router by hand, and the login
        // starts from settings.
        account("alice", "tok-a")
        val activity = launch().get()
        // Pushed with its TAG. The login is then expected to end on this screen rather than on
        // ModeSelectController.
        LoginRig.router(activity).pushController(RouterTransaction.with(UnitSettingsScreen()).tag(UnitSettingsScreen.TAG))
        LoginRig.router(activity).pushController(RouterTransaction.with(AccountsLoginController()))
        val list = units(activity, waitTop(activity, AccountsLoginController::class.java))
        // Position 1 is "Van 2", so unit0002 replaces "old".
        pick(list, 1)
        waitTop(activity, UnitSettingsScreen::class.java)
        assertEquals("unit0002", setting("unit_id"))
    }
}
