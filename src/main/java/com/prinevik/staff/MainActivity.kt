/*
 * Draws the whole staff app in Jetpack Compose from the state held in StaffViewModel. StaffApp
 * chooses LoginScreen when no account is active or another account is being added, and HomeScreen
 * for the active account otherwise. Every click and text change here only sets a view-model field
 * or calls one of its methods, and the screens redraw from the changed state. The account switcher
 * is a bottom sheet whose visibility is the model's showSwitcher flag, opened from both the top
 * bar and the home screen.
 */
package com.prinevik.staff

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme follows the system dark mode setting.
        setContent {
            AppTheme(darkTheme = isSystemInDarkTheme()) {
                StaffApp()
            }
        }
    }
}

/**
 * Fixed colors shared by the theme, the top bar and the screens; Paper and Teal stay the same in
 * dark mode.
 */
private val Teal = Color(0xFF0F766E)
private val Ink = Color(0xFF14221F)
private val Paper = Color(0xFFF4F7F6)

@Composable
fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only the primary color is overridden; every other role keeps the Material 3 default of the
    // chosen light or dark scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme(primary = Teal) else lightColorScheme(primary = Teal),
        content = content,
    )
}

/**
 * The opt-in covers the experimental Material 3 APIs used here, such as TopAppBar and
 * ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffApp(model: StaffViewModel = viewModel()) {
    // viewModel() returns the instance held by the activity's ViewModelStore, so typed text
    // survives rotation; active is read once per recomposition and used by both the bar and the
    // body.
    val active = model.active

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "Larkspur Staff",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // The subtitle and the Accounts action show only while the home screen is
                        // up; during sign-in or adding an account they are hidden.
                        if (active != null && !model.addingAccount) {
                            Text(
                                text = "${active.name} - ${active.roleLabel}",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFFD9EFEA),
                            )
                        }
                    }
                },
                actions = {
                    if (active != null && !model.addingAccount) {
                        TextButton(onClick = { model.showSwitcher = true }) {
                            Text("Accounts", color = Color.White)
                        }
                    } else if (active != null) {
                        // Cancel appears only while adding an account with one already active;
                        // with no active account the bar has no action at all.
                        TextButton(onClick = { model.cancelAdd() }) {
                            Text("Cancel", color = Color.White)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Teal,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Paper,
    ) { padding ->
        if (active == null || model.addingAccount) {
            // The same condition as in the top bar picks the screen, so the title and the body
            // always agree on which mode is showing.
            LoginScreen(model = model, padding = padding)
        } else {
            HomeScreen(model = model, account = active, padding = padding)
        }
    }

    if (model.showSwitcher) {
        // Placed after the Scaffold so the sheet draws over it; a swipe down or an outside tap
        // only clears showSwitcher.
        ModalBottomSheet(onDismissRequest = { model.showSwitcher = false }) {
            AccountSheet(model)
        }
    }
}

@Composable
private fun LoginScreen(model: StaffViewModel, padding: PaddingValues) {
    // Sign-in form for both the first account and extra ones, in two steps, email then code,
    // switched by model.codeSent.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Admin and staff",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = Ink,
        )
        Text("Use your Larkspur work email. We send a one-time code. You can keep more than one person signed in on this phone.")

        OutlinedTextField(
            value = model.email,
            onValueChange = { model.email = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Work email") },
        )

        if (model.codeSent) {
            // For example, pasting "12-34 567" leaves "123456"; the field appears only once a code
            // was sent.
            OutlinedTextField(
                value = model.code,
                // Digits only, at most six.
                onValueChange = { model.code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Code") },
            )
        }

        // Notice draws nothing for null or blank text, so these lines take no space until the
        // model fills them; errors are red, info and the test code teal.
        Notice(model.error, Color(0xFFB91C1C))
        Notice(model.info, Teal)
        model.devCode?.let { devCode ->
            Notice("Local test code: $devCode", Teal)
        }

        // One button serves both steps: before a code is sent it requests one, afterwards it
        // submits the code, and it cannot be pressed while model.busy is true.
        Button(
            onClick = { if (model.codeSent) model.verify() else model.sendCode() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy,
        ) {
            Text(if (model.codeSent) "Sign in" else "Email me a code")
        }

        if (model.busy) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        // Shown only while adding an account with another one active, offering a way back to it.
        if (model.active != null) {
            TextButton(onClick = { model.cancelAdd() }) { Text("Back to accounts") }
        }
    }
}

@Composable
private fun HomeScreen(model: StaffViewModel, account: StaffAccount, padding: PaddingValues) {
    // Lazy list holding the profile card, the home message, one card per stat, then the action
    // buttons.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = account.name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("${account.email} - ${account.companyName}")
                    Text(
                        text = account.roleLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = Teal,
                    )
                }
            }
        }

        item {
            Text(
                text = model.homeMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF5F6E74),
            )
        }

        // One card per entry in model.stats, with label and hint on the left and the value on the
        // right.
        items(model.stats) { stat ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text(stat.label, fontWeight = FontWeight.SemiBold)
                        Text(stat.hint, color = Color(0xFF5F6E74))
                    }
                    // Only the exact string "0" is greyed; values such as "00" or "0.0" still show
                    // in teal.
                    Text(stat.value, color = if (stat.value == "0") Color(0xFF5F6E74) else Teal)
                }
            }
        }

        // All three buttons share one list item, so they always scroll together at the end of the
        // list.
        item {
            Button(
                onClick = { model.showSwitcher = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Switch account") }

            // The login form replaces this screen whenever model.addingAccount becomes true.
            TextButton(
                onClick = { model.startAddAccount() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add another account") }

            // signOutActive works on the active account; the screen shown next follows whatever
            // the model then holds in active.
            TextButton(
                onClick = { model.signOutActive() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign out") }
        }
    }
}

/**
 * Lists each remembered account from model.accounts, marks the active one with a check, and ends
 * with a button that starts adding another account.
 */
@Composable
private fun AccountSheet(model: StaffViewModel) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Switch account", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // Accounts are compared by key, base URL plus user id, so the same person on two servers
        // shows as two rows.
        model.accounts.forEach { account ->
            val selected = account.key == model.activeKey
            OutlinedButton(
                onClick = { model.switchTo(account) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(account.name, fontWeight = FontWeight.SemiBold)
                        Text(account.roleLabel)
                    }
                    if (selected) Icon(Icons.Default.Check, contentDescription = "Current account")
                }
            }
        }
        Button(
            onClick = { model.startAddAccount() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign in another account") }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun Notice(text: String?, color: Color) {
    // isNullOrBlank covers both null and whitespace-only text, so a single space renders nothing.
    if (!text.isNullOrBlank()) {
        Text(text, color = color, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Fills the available space with teal and centers the given text in bold white.
 */
@Composable
fun BoxCenter(letter: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Teal),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(letter, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}
