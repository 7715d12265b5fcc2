/*
 * Checks the first screen picked at launch. With no saved session it is Login (the "Mobile Number"
 * field). With a session saved by SessionRule it is Home (its "Docs & Others" tile).
 */
package com.example

import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { null }).around(compose)

    @Test fun withoutSessionStartsOnLogin() {
        compose.waitForText("Mobile Number")
    }
}

@RunWith(RobolectricTestRunner::class)
class SavedSessionStartTest {
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { TestBackend.newMobile() }).around(compose)

    @Test fun withSavedTokenStartsOnHome() {
        compose.waitForText("Docs & Others")
    }
}
