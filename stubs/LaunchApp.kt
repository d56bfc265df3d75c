// The start, not a test: `mvn -q test -Dtest=LaunchApp` starts the stub shop server, launches MainActivity under
// Robolectric (the host here) and prints what the first screen shows once the products are in.
package com.velbemex.shop

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

class LaunchApp : AppTestBase() {
    @Test fun start() { see("Add to cart"); println(app.onRoot().printToString()) }
}
