/*
 * Lists the device's AccountManager accounts of two types and signs in with the chosen one. An
 * accounts-updated listener, added in onViewCreated and removed in onDestroyView, refills one
 * AccountAdapter per type, and selectTab picks which adapter the RecyclerView shows. Tapping a row
 * asks AccountManager for a token, and AuthTokenCallback sends it to WialonApi "token/login"; on
 * success it pushes UnitsController with the answer, and some error codes restart addNewAccount
 * for the same user. selectAccount disables input and shows the row's progress bar until
 * enableControls runs on the UI thread. Swiping a row right removes that account.
 */
package com.jalberix.wiatag.ui.login

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.OnAccountsUpdateListener
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.DefaultItemAnimator
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.gammagps.gammatag.R
import com.jalberix.utils.inflate
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.BaseController
import com.jalberix.wiatag.ui.unit.UnitsController
import com.jalberix.wiatag.util.WialonApi
import com.jalberix.wiatag.util.UiMessages
import org.json.JSONObject

@SuppressLint("MissingPermission")
class AccountsLoginController : BaseController {
    /**
     * Shared index into tabsView, accountTypes and accountsAdapters: 0 is the hosting tab and 1
     * the local tab. It is saved under "last_selected_tab", and setupTabs clicks whatever index is
     * set when the view is built.
     */
    private var selectedTab = 0
    /**
     * Set here and again in setupRecyclerView; only the second instance is given to the
     * RecyclerView.
     */
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var anotherUserTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var accountManager: AccountManager
    /**
     * Tab views in the same order as accountTypes; selectTab matches the clicked view against
     * these entries by equality.
     */
    private lateinit var tabsView: Array<View>
    /**
     * Holds null entries if resources are unavailable at onContextAvailable. Position i pairs with
     * adapter i, so the update listener can route each account by its type.
     */
    private lateinit var accountTypes: Array<String?>
    /**
     * Recreated on every setupRecyclerView call, so each new view starts with empty lists until
     * the listener fills them.
     */
    private lateinit var accountsAdapters: Array<AccountAdapter>

    constructor() : super()

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        accountManager = AccountManager.get(context)
        // The order fixes what each index means: hosting type first, local type second, matching
        // tabsView.
        accountTypes = arrayOf(getResources()?.getString(R.string.hosting_account_type), getResources()?.getString(R.string.local_account_type))
        layoutManager = LinearLayoutManager(context)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_accounts, container, false)
    }

    override fun getTitle(): String? = getResources()?.getString(R.string.title_account_name_sign_in)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("last_selected_tab", selectedTab)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        selectedTab = savedInstanceState.getInt("last_selected_tab", 0)
    }


    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Must come before setupTabs, whose performClick runs selectTab, and selectTab reads
        // recyclerView and accountsAdapters.
        setupRecyclerView(view)
        setupTabs(view)
        anotherUserTextView = view.findViewById<View>(R.id.anotherUserTextView) as TextView
        anotherUserTextView.setOnClickListener(AnotherUserClickListener(anotherUserTextView, this))
        // With updateImmediately true the listener runs at once with the current accounts, so the
        // lists fill without waiting for a change. A null handler sends callbacks to the main
        // thread.
        accountManager.addOnAccountsUpdatedListener(accountsUpdateListener, null, true)
    }

    private fun setupTabs(view: View) {
        val tabsContainer = view.findViewById<LinearLayout>(ResourceIds.Id.serverTabsContainer)
        // The tab row is hidden, so the user cannot switch tabs; selectedTab still decides the
        // shown adapter and the account type used by addNewAccount.
        tabsContainer.visibility = View.GONE
        val hostingTab = view.findViewById<View>(ResourceIds.Id.hostingTab)
        val hostingLabel = hostingTab.findViewById<TextView>(ResourceIds.Id.label)
        hostingLabel.setText(R.string.hosting_tab)
        hostingTab.setOnClickListener { selectTab(it) }

        val localTab = view.findViewById<View>(ResourceIds.Id.localTab)
        val localTabLabel = localTab.findViewById<TextView>(ResourceIds.Id.label)
        localTabLabel.setText(R.string.local_tab)
        localTab.setOnClickListener { selectTab(it) }

        tabsView = arrayOf(hostingTab, localTab)
        // Runs selectTab for the saved index, which highlights that tab and attaches its adapter.
        tabsView[selectedTab].performClick()
    }

    private fun setupRecyclerView(view: View) {
        accountsAdapters = arrayOf(AccountAdapter(), AccountAdapter())
        recyclerView = view.findViewById<View>(R.id.accountsRecyclerView) as RecyclerView
        layoutManager = LinearLayoutManager(getActivity())
        recyclerView.layoutManager = layoutManager

        val itemAnimator = DefaultItemAnimator()
        // Row removals take 1000 ms to animate, so a swiped-away row disappears slowly.
        itemAnimator.setRemoveDuration(1000)
        recyclerView.itemAnimator = itemAnimator
        // Right swipes go to SwipeDeleteCallback; getActivity() must be non-null at this point or
        // the !! throws.
        android.support.v7.widget.helper.ItemTouchHelper(SwipeDeleteCallback(getActivity()!!)).attachToRecyclerView(recyclerView)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        accountManager.removeOnAccountsUpdatedListener(accountsUpdateListener)
    }

    /**
     * Every tab is visited: the matching one shows its selector, becomes selectedTab and supplies
     * its adapter. The others get INVISIBLE selectors, which keep their layout space.
     */
    private fun selectTab(view: View) {
        for ((i, tabView) in tabsView.withIndex()) {
            if (view == tabView) {
                val selector = tabView.findViewById<View>(ResourceIds.Id.selector)
                selector.visibility = View.VISIBLE
                selectedTab = i
                recyclerView.adapter = accountsAdapters[i]
            } else {
                val selector = tabView.findViewById<View>(ResourceIds.Id.selector)
                selector.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun selectAccount(account: Account) {
        // Marks the "another user" view and the list disabled while a sign-in runs;
        // setSelectedAccount then shows the progress bar on that account's row.
        anotherUserTextView.isEnabled = false
        recyclerView.isEnabled = false
        (recyclerView.adapter as AccountAdapter).setSelectedAccount(account)
    }

    /**
     * Undoes selectAccount: re-enables both views and clears the selection. The redraw from
     * updateMultipleServers then hides every progress bar.
     */
    fun enableControls() {
        anotherUserTextView.isEnabled = true
        recyclerView.isEnabled = true
        (recyclerView.adapter as AccountAdapter).setSelectedAccount()
    }

    @SuppressLint("MissingPermission")
    fun onAccountClicked(itemView: View, account: Account) {
        // With no network, only a toast appears and no account is selected.
        val hasConnection = DeviceUtils.isNetworkConnected(getActivity())
        if (!hasConnection) {
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.no_network_connection))
        } else {
            selectAccount(account)
            val options = Bundle()
            // The result goes to AuthTokenCallback(false). Passing the activity lets
            // AccountManager start any screen the authenticator needs.
            accountManager.getAuthToken(account,
                    "token_type_full_access", options, getActivity(),
                    AuthTokenCallback(false), null)
        }

    }

    @SuppressLint("MissingPermission")
    private fun addNewAccount(existingAccount: String?) {
        val options = Bundle()
        options.putString("key_package_extra", getActivity()?.packageName)
        if (existingAccount != null) {
            options.putString("key_exists_user", existingAccount)
        }
        // Exceptions from addAccount are printed and swallowed here.
        try {
            accountManager.addAccount(accountTypes[selectedTab], "token_type_full_access", null,
                    options, getActivity(),
                    AuthTokenCallback(true), null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Holds the accounts of one tab. The update listener calls reset and addAccount, then
     * updateMultipleServers, which sends the final notifyDataSetChanged.
     */
    inner class AccountAdapter : RecyclerView.Adapter<AccountAdapter.AccountViewHolder>() {
        val accounts: MutableList<Account> = ArrayList()
        /**
         * The account whose row shows a progress bar; bind compares it with each row's account
         * using ==.
         */
        var selectedAccount: Account? = null
            private set
        /**
         * True when the names in this list contain more than one distinct server part; bind shows
         * server text only in that case.
         */
        private var multipleServers = false

        /**
         * Sends no notification itself; the list redraws once the caller runs
         * updateMultipleServers.
         */
        fun addAccount(account: Account) {
            accounts.add(account)
        }

        fun reset() {
            accounts.clear()
            notifyDataSetChanged()
        }

        fun setSelectedAccount(account: Account? = null) {
            selectedAccount = account
            updateMultipleServers()
        }

        /**
         * Records the server part of the first name that has one; a later, different server part
         * sets the flag and returns early. Names without a backslash, or with an empty server
         * part, are skipped. For example, "ann\s1" and "bob\s1" give false, while "ann\s1" and
         * "bob\s2" give true. Zero or one account always gives false.
         */
        fun updateMultipleServers() {
            var server: String? = null
            if (getItemCount() > 1) {
                for (i in accounts.indices) {
                    // Account names have the form "user\server"
                    val accountName = accounts[i].name
                    if (accountName.contains("\\")) {
                        // The regex "\\\\" matches one literal backslash. dropLastWhile removes
                        // trailing empty pieces, so "ann\" yields only ["ann"] and is skipped
                        // because its size is 1.
                        val namePair = accountName.split("\\\\".toRegex()).dropLastWhile { it.isEmpty() }
                        if (namePair.size > 1) {
                            if (server == null) {
                                server = namePair[1]
                            } else if (server != namePair[1]) {
                                multipleServers = true
                                notifyDataSetChanged()
                                return
                            }
                        }
                    }
                }
                multipleServers = false
            } else {
                multipleServers = false
            }

            // Every path ends in notifyDataSetChanged, which is also how setSelectedAccount
            // redraws the progress bars.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            return AccountViewHolder(parent.inflate(R.layout.item_sliding_account))
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return accounts.size
        }

        inner class AccountViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            @SuppressLint("MissingPermission")
            fun bind(position: Int) {
                // Stored so that the click listener and SwipeDeleteCallback act on the account
                // currently bound to this row.
                account = accounts[position]
                val name = accounts[position].name
                // INVISIBLE rather than GONE keeps the bar's space, so rows do not shift when the
                // selection changes.
                progressBar.visibility = if (selectedAccount == accounts[position]) View.VISIBLE else View.INVISIBLE
                if (name.contains("\\")) {
                    // For example, "ann\s1" shows "ann", plus "s1" only while multipleServers is
                    // true; "ann\" shows just "ann".
                    val splitName = name.split("\\\\".toRegex()).dropLastWhile { it.isEmpty() }
                    nameTextView.text = splitName[0]
                    if (multipleServers && splitName.size > 1) {
                        serverUrlTextView.text = splitName[1]
                        serverUrlTextView.visibility = View.VISIBLE
                    } else {
                        serverUrlTextView.visibility = View.GONE
                    }
                } else {
                    nameTextView.text = name
                    serverUrlTextView.visibility = View.GONE
                }
            }

            /**
             * Assigned in every bind, before the row can be clicked or swiped.
             */
            lateinit var account: Account
            private val nameTextView = v.findViewById<TextView>(R.id.nameTextView)
            private val serverUrlTextView = v.findViewById<TextView>(R.id.serverUrlTextView)
            private val progressBar = v.findViewById<View>(R.id.progressBar)
            init {
                // The account is read when the click happens, so a recycled holder uses its latest
                // binding.
                v.setOnClickListener {
                    onAccountClicked(v, account)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private inner class AuthTokenCallback(private val addMode: Boolean) : AccountManagerCallback<Bundle> {
        /**
         * Takes the token from KEY_AUTHTOKEN, falling back to "key_token_extra", and finds the
         * Account whose name and type match the result. It then posts token/login. Any exception,
         * including a null token or one thrown by future.result, is printed and only re-enables
         * controls.
         */
        override fun run(future: AccountManagerFuture<Bundle>) {
            try {
                val result = future.result
                var token = result.getString(AccountManager.KEY_AUTHTOKEN)
                if (token == null) {
                    token = result.getString("key_token_extra")
                }
                if (token == null) {
                    throw Exception("AuthToken is null")
                }
                val accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME)
                val accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE)
                var newAccount: Account? = null
                // If no account of this type has that name, newAccount stays null, the let block
                // is skipped and no login request is sent.
                val accounts = accountManager.getAccountsByType(accountType)
                for (account in accounts) {
                    if (account.name == accountName) {
                        newAccount = account
                        break
                    }
                }


                newAccount?.let {
                    if (addMode) {
                        // Every UI change from this callback goes through runOnUiThread and is
                        // skipped when the controller has no activity.
                        getActivity()?.runOnUiThread { selectAccount(it) }
                    }

                    val accountUrl = accountManager.getUserData(it, "key_base_url_extra")
                    val userAccount = it.name

                    // Builds a "token/login" request whose parameters object is {"token": token}.
                    val params = WialonApi.buildParams("token/login", null, JSONObject().put("token", token))

                    // The endpoint comes from the "hosting.api.url" system property, with a
                    // built-in default; the same value is passed on as "wialon_sdk_url".
                    WialonApi.postForm(System.getProperty("hosting.api.url", "https://api.hosting.example"), params, object : WialonApi.JsonObjectCallback() {
                        override fun onSuccess(json: JSONObject?) {
                            json?.let { json ->
                                if (json.has("eid") && json.optString("eid") != null) {
                                    val wialonHost = json.optString("hw_gw_ip")
                                    val wialonSdkKey = json.optString("eid")

                                    // UnitsController receives the "hw_gw_ip" value (only when it
                                    // is non-empty), the API base, the "eid" value and the full
                                    // response text.
                                    val args = Bundle().apply {
                                        if (!TextUtils.isEmpty(wialonHost)) {
                                            putString("wialon_account_ip", wialonHost)
                                        }
                                        putString("wialon_sdk_url", System.getProperty("hosting.api.url", "https://api.hosting.example"))
                                        putString("wialon_sid_key", wialonSdkKey)
                                        putString("wialon_login_answer", json.toString())
                                    }

                                    getActivity()?.runOnUiThread {
                                        enableControls()
                                        // Controls are re-enabled before the push, so returning to
                                        // this screen finds them usable.
                                        this@AccountsLoginController.getRouter().pushController(RouterTransaction.with(UnitsController(args)).pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()))
                                    }
                                } else if (json.optInt("error", 0) != 0) {
                                    val errorCode = json.optInt("error", 0)

                                    // Codes 8 and 4 restart the add-account flow with the same
                                    // account name. Code 7 shows access denied, and any other
                                    // non-zero code shows server not available. A response with
                                    // neither "eid" nor a non-zero "error" leads to no action.
                                    if (errorCode == 0x8 || errorCode == 0x4) {
                                        addNewAccount(userAccount)
                                    } else {
                                        val message = if (errorCode == 0x7) getResources()?.getString(R.string.access_denied) else getResources()?.getString(R.string.server_not_available)
                                        getActivity()?.runOnUiThread {
                                            enableControls()
                                            UiMessages.showToastText(getActivity(), message)
                                        }
                                    }
                                }
                            }
                        }

                        // A transport failure re-enables the controls and reports server not
                        // available.
                        override fun onFailure() {
                            getActivity()?.runOnUiThread {
                                enableControls()
                                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.server_not_available))
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                getActivity()?.runOnUiThread { enableControls() }
            }
        }
    }

    /**
     * A nested class without inner, so it holds the controller explicitly to check the network and
     * call addNewAccount(null).
     */
    private class AnotherUserClickListener(private val textView: TextView, private val controller: AccountsLoginController) : View.OnClickListener {

        override fun onClick(view: View) {
            val hasConnection = DeviceUtils.isNetworkConnected(controller.getActivity())
            if (!hasConnection) {
                UiMessages.showToastText(controller.getActivity(), textView.resources?.getString(R.string.no_network_connection))
            } else {
                controller.addNewAccount(null)
            }
        }
    }
    /**
     * Rebuilds every list on each change: clears all adapters, adds each account to the adapter
     * whose index matches its type, and drops other types. updateMultipleServers then sends the
     * final redraw.
     */
    private val accountsUpdateListener = OnAccountsUpdateListener { accounts ->
        for (accountsAdapter in accountsAdapters) {
            accountsAdapter.reset()
        }
        for (account in accounts) {
            val length = accountTypes.size
            for (i in 0 until length) {
                if (account.type == accountTypes[i]) {
                    accountsAdapters[i].addAccount(account)
                }
            }
        }
        for (accountsAdapter in accountsAdapters) {
            accountsAdapter.updateMultipleServers()
        }
    }

    /**
     * Allows right swipes only; drag flags are 0 and onMove returns false, so rows cannot be
     * reordered.
     */
    inner class SwipeDeleteCallback constructor(context: Context) : android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, android.support.v7.widget.helper.ItemTouchHelper.RIGHT) {
        private val deleteIcon: Drawable
        private val background = ColorDrawable()
        private val backgroundColor: Int = android.support.v4.content.ContextCompat.getColor(context, R.color.login_color)
        private val iconWidth: Int
        private val iconHeight: Int
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }

        /**
         * The AccountManager entry and the row are removed here. accountsUpdateListener then
         * rebuilds the adapter lists from the remaining accounts.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            viewHolder as AccountAdapter.AccountViewHolder
            // Passes no callback or handler, so the result of the removal is not observed here;
            // the account change then triggers accountsUpdateListener.
            accountManager.removeAccount(viewHolder.account, null, null)
            (recyclerView.adapter as AccountAdapter).accounts.remove(viewHolder.account)
            recyclerView.adapter!!.notifyItemRemoved(viewHolder.getAdapterPosition())
        }

        @SuppressLint("RestrictedApi")
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val itemView = viewHolder.itemView
            // Example: a 120 px row with a 48 px icon gives a margin of 36, so the icon sits
            // vertically centred and 36 px in from the left edge.
            val itemHeight = itemView.bottom - itemView.top
            background.color = backgroundColor
            // The coloured background spans from the row's left edge to the swipe offset dX, so it
            // widens as the row slides right.
            background.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
            background.draw(c)
            val deleteIconTop = itemView.top + (itemHeight - iconHeight) / 2
            val deleteIconMargin = (itemHeight - iconHeight) / 2
            val deleteIconLeft = itemView.left + deleteIconMargin
            val deleteIconRight = itemView.left + deleteIconMargin + iconWidth
            val deleteIconBottom = deleteIconTop + iconHeight
            deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
            deleteIcon.draw(c)
            // The superclass call moves the row by dX after the background and icon are drawn,
            // leaving them visible behind it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        /**
         * The icon bounds use the drawable's intrinsic size; the !! assumes the drawable resource
         * resolves.
         */
        init {
            deleteIcon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_sweep_delete)!!
            iconWidth = deleteIcon.intrinsicWidth
            iconHeight = deleteIcon.intrinsicHeight
        }
    }
}
