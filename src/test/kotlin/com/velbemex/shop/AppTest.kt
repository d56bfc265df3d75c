/*
 * Robolectric UI tests run MainActivity against the in-process StubShop server. AppTestBase points
 * each test instance at the stub and clears its sessions, then offers see, click and type helpers
 * that wait up to ten seconds for matching, enabled nodes. ShopTest covers browsing, options,
 * pricing, the checkout code and placing an order, and it also calls the checkout functions
 * directly. AccountTest covers email login, sign-up, SMS login, profile reload, paged orders,
 * tracking, the affiliate screens and logging out. The expectations depend on the stub's seeded
 * catalogue and customer.
 */
package com.velbemex.shop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity against the stub shop server; every test starts signed out. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * The init block runs before the app property initialises, so connect runs before the activity
     * rule is created. Clearing the shared sessions map makes any session cookie left from an
     * earlier test unknown to the stub.
     */
    init { StubShop.connect(); StubShop.sessions.clear() }
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))
    /**
     * waitUntil throws after the 10 s timeout if nothing matches, which fails the test.
     */
    fun see(matcher: SemanticsMatcher) = app.waitUntil(10_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /** Scrolls the node into view when it is in a list, so that the touch reaches it. */
    fun click(matcher: SemanticsMatcher, index: Int = 0) = app.onAllNodes(matcher)[index].apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }.performClick()
    /** Buttons and fields are disabled while a request runs, so these wait for an enabled one. */
    fun click(text: String, index: Int = 0) { see(hasText(text) and isEnabled()); click(hasText(text), index) }
    /**
     * Waits for an enabled text field carrying that label, then replaces its whole text.
     */
    fun type(label: String, value: String) = (hasSetTextAction() and hasText(label) and isEnabled()).let { see(it); app.onNode(it).performTextReplacement(value) }
    /** The code in the last SMS that the stub sent. */
    fun smsCode() = StubShop.outbox.last().takeLast(6)
}

class ShopTest : AppTestBase() {
    /**
     * "M", "Black" and the first "Add to cart" all belong to the first card, which is the tee.
     */
    private fun addTee() { click("M"); click("Black"); click("Add to cart") }

    @Test fun startListsTheProductsWithPrices() { see("Classic Tee"); listOf("₱450.00", "Photo Mug", "₱350.00", "Art Poster", "₱1,250.00").forEach { app.onNodeWithText(it).assertExists() } }

    /**
     * The tee's radio buttons run S, M, L, Black, White, so index 3 below is Black.
     */
    @Test fun addToCartWaitsForEveryOption() {
        see("Classic Tee"); val add = app.onAllNodes(hasText("Add to cart"))[0]
        // M through its row, Black through its radio button.
        add.assertIsNotEnabled(); click("M"); add.assertIsNotEnabled(); click(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton), 3); add.assertIsEnabled().performClick()
        click("Cart"); see("Classic Tee × 1 — M, Black")
    }

    @Test fun getPriceShowsThePolicyAndTheServersQuote() {
        // Index 2 is the third card, the poster, whose paper choice is Glossy. The total is 45000
        // + 125000 = 170000 centavos, shown as ₱1,700.00.
        addTee(); click("Glossy"); click("Add to cart", 2); click("Cart"); click("Get price")
        see("Total: ₱1,700.00"); see("Art Poster × 1: ₱1,250.00"); see("I accept the Terms of sale")
    }

    @Test fun checkoutCodeVerifiesOnlyTheSentCode() {
        // The confirmation shows the number without spaces, as the server returns it.
        click("Cart"); type("Mobile", "0918 555 0101"); click("Send code"); see("We sent a checkout code to 09185550101.")
        // The code typed here always differs from the one sent, so verification must fail.
        type("Code", if (smsCode() == "000000") "111111" else "000000"); click("Verify"); see("Not verified yet")
        type("Code", smsCode()); click("Verify"); see("Mobile verified")
    }

    @Test fun placeOrderNeedsAcceptanceThenOpensTheOrderAndEmptiesTheCart() {
        addTee(); click("Cart"); type("Mobile", "09185550101"); click("Get price"); see("Terms of sale")
        click("Send code"); see("We sent a checkout code to 09185550101."); type("Code", smsCode()); click("Verify"); see("Mobile verified")
        // The acceptance checkbox is the only toggleable node, and Place order becomes enabled
        // only after it is ticked.
        app.onNodeWithText("Place order").assertIsNotEnabled(); click(isToggleable()); app.onNodeWithText("Place order").assertIsEnabled(); click("Place order")
        // The match is by substring because the server assigns the order number.
        see("Order NPS-", substring = true); see("Processing"); see("Total: ₱450.00"); click("Cart"); see("Nothing in your cart yet.")
    }

    /**
     * An empty cart makes the price request fail, and the server's message reaches the error line.
     */
    @Test fun failedRequestShowsTheServersError() { click("Cart"); click("Get price"); see("Your cart is empty.") }

    @Test fun retriedSubmitSendsTheSameBodyAndAChangedTotalIsRefused() = runBlocking {
        // The mobile sits at index 2 to match customerKeys.
        val fields = mutableStateListOf("", "", "09185550101", ""); val id = mutableStateOf("retry-test"); val token = mutableStateOf(""); val verified = mutableStateOf(false)
        val cart = listOf(JSONObject("""{"product_id":"mug","name":"Photo Mug","quantity":2,"options":{"capacity":"11 oz"}}"""))
        // This runs the code step without the UI, reading the sent code from the stub's outbox.
        requestCheckoutOtp(fields, id, token, mutableStateOf(null), verified); verifyCheckoutOtp(fields, id, token, mutableStateOf(smsCode()), verified)
        val policy = ShopApi.get("/api/policies"); val orders = mutableListOf<JSONObject>(); val submitted = mutableStateOf<JSONObject?>(null)
        suspend fun submit(total: Long, lines: List<JSONObject>, body: MutableState<JSONObject?>) = submitCheckout(JSONObject().put("total_centavos", total), body, customerKeys, lines, fields, id, token, true, policy) { orders += it }
        // Two mugs cost 70000 centavos, so an expected total of 1 is refused. The fresh holder
        // keeps that refused body out of the later calls.
        assertEquals("The total has changed. Get the price again.", runCatching { submit(1, cart, mutableStateOf(null)) }.exceptionOrNull()?.message)
        // The retry ignores the new price and cart: it sends the stored body, so the same order comes back.
        submit(70000, cart, submitted); submit(1, emptyList(), submitted)
        // Both submits return the same order number and total, which shows the second call sent
        // the first call's body.
        assertEquals(listOf(70000L, 70000L), orders.map { it.getLong("total_centavos") }); assertEquals(orders[0]["number"], orders[1]["number"])
    }
}

class AccountTest : AppTestBase() {
    /**
     * The default password is the seeded customer's correct one.
     */
    private fun logIn(password: String = "correct-horse-9") { click("Account"); type("Email address", "ana@example.com"); type("Password", password); click("Log in") }

    /**
     * A wrong password first checks the error line, then the correct one checks the profile
     * fields.
     */
    @Test fun emailLoginShowsTheProfile() { logIn("wrong-password"); see("Wrong email or password."); logIn(); see("Ana Reyes"); see("09171234567"); see("12 Mabini St, Quezon City") }

    @Test fun signUpShowsTheNoticeAndTheNewAccountLogsIn() {
        // nanoTime makes the address unique, because accounts persist in the stub's memory across
        // tests in one JVM and a used address is refused.
        val email = "bea${System.nanoTime()}@example.com"
        click("Account"); click("Sign up"); type("Full name", "B"); type("Email address", email); type("Password", "long-enough-pw")
        // With a one-letter name, Create account stays disabled. It is enabled once a longer name
        // is typed.
        app.onNodeWithText("Create account").assertIsNotEnabled(); type("Full name", "Bea Santos"); click("Create account")
        see("We sent a verification link to $email. Open it, then log in.")
        // The test expects the email field to keep its value after switching to the Email chip.
        click("Email"); type("Password", "long-enough-pw"); click("Log in"); see("Bea Santos"); click("My orders"); see("You have not placed any orders yet.")
    }

    // The customer's number is stored as 09171234567: a +639 number is the same one.
    @Test fun smsLoginSignsInWithTheTextedCode() {
        // The +63 form with dashes must match the stored number.
        click("Account"); click("Log in with SMS"); type("Mobile number", "+63 917-123-4567"); click("Send code")
        see("We sent a login code to 09171234567."); see("Resend in", substring = true); type("Six-digit code", smsCode()); click("Verify code"); see("Ana Reyes")
    }

    @Test fun updateProfileReloadsItFromTheServer() {
        logIn(); see("Ana Reyes"); val profile = StubShop.customer("ana@example.com").getJSONObject("profile")
        // The stub's profile object is changed in place, and the finally block restores it so
        // later tests see the original name.
        try { profile.put("name", "Ana R. Reyes"); click("Update profile"); see("Ana R. Reyes") } finally { profile.put("name", "Ana Reyes") }
    }

    @Test fun myOrdersShowsFiveAPageNewestFirst() {
        // Seven seeded orders at five per page, newest first: page one holds 1007 to 1003, and
        // page two holds 1002 and 1001.
        logIn(); see("Ana Reyes"); click("My orders"); see("NPS-1007"); (3..6).forEach { app.onNodeWithText("NPS-100$it").assertExists() }
        app.onNodeWithText("NPS-1002").assertDoesNotExist(); app.onNodeWithText("Previous").assertIsNotEnabled()
        click("Next"); see("NPS-1001"); app.onNodeWithText("NPS-1002").assertExists(); app.onNodeWithText("Next").assertIsNotEnabled(); click("Previous"); see("NPS-1007")
    }

    @Test fun trackOpensTheOrdersScreen() {
        logIn(); see("Ana Reyes"); click("My orders"); click("Track")
        // The first Track button belongs to the newest order.
        see("Order NPS-1007"); see("Shipped"); see("Total: ₱3,150.00"); see("2026-07-15T09:00:00Z: Order placed")
    }

    @Test fun affiliateShowsTheProgramThenTheDashboard() {
        // The program page is visible while signed out, and Sign in leads on to login.
        click("Account"); click("Affiliate"); see("NPS Affiliate Program"); see("Applications are open."); click("Sign in"); logIn(); see("Ana Reyes")
        click("Affiliate"); see("Ana Reyes Designs"); see("Pending review"); see("Designs: 1"); see("Jeepney Sunset · approved"); see("Jeepney Sunset tee: ₱45.00"); see("Payout requested: ₱45.00")
    }

    /**
     * After logout the stub no longer knows the session, so the orders screen asks the user to
     * sign in.
     */
    @Test fun logOutEndsTheSession() { logIn(); see("Ana Reyes"); click("Log out"); see("Log in"); app.onNodeWithText("Log out").assertDoesNotExist(); click("Orders"); see("Please sign in.") }
}
