package online.renvanor.ergou

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, not a test (`mvn test -Dtest=Start`): runs the app in its host, Robolectric, and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        mic(true)
        println("first screen: " + texts(launch().get()))
    }
}
