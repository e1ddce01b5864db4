/*
 * Renders a modal bottom sheet whose content is picked by a precedence chain: a pending checkout
 * page wins over the signed-in account view, which wins over the sign-in form. Every sign-in,
 * upgrade, checkout and sign-out action is passed up through callbacks; the sheet itself holds
 * only the typed email and password plus the progress and error of the Google credential request.
 * Upgrade cards call onUpgrade with a kind string, and once the caller supplies checkoutHtml the
 * sheet shows it in a WebView until a return URL fires onCheckoutFinished. Helpers parse the pass
 * expiry, price each kind, draw the avatar and option cards, and show the account page in a
 * full-screen WebView that receives the session token as a cookie.
 */
package com.velrotra.android.ui

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import coil.compose.AsyncImage
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.velrotra.android.R
import com.velrotra.android.data.ApiConfig
import com.velrotra.android.model.PayMethodsResponse
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Sign-in, account management, plan upgrades, and checkout in a bottom sheet.
 * The checkout page runs inside the sheet's WebView.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignInSheet(
  onDismiss: () -> Unit,
  onSignIn: (email: String, password: String) -> Unit,
  onGoogleSignIn: (idToken: String) -> Unit,
  onSignOut: () -> Unit,
  onManageAccount: () -> Unit,
  signedIn: Boolean,
  userEmail: String?,
  userAvatar: String?,
  plan: String?,
  premiumExpiresAt: String?,
  isSubscriber: Boolean,
  payMethods: PayMethodsResponse?,
  zarRate: Double?,
  checkoutKind: String?,
  checkoutHtml: String?,
  checkoutLoading: Boolean,
  checkoutError: String?,
  onUpgrade: (String) -> Unit,
  onCheckoutFinished: () -> Unit,
  onCheckoutClose: () -> Unit,
  loading: Boolean,
  error: String?,
) {
  // Field and Google-flow state is held with remember, so it survives recomposition but is lost if
  // the activity is recreated or the sheet leaves composition.
  val email = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  // googleLoading disables both sign-in buttons and blocks a second credential request while one
  // runs; googleError is shown in preference to the caller-supplied error.
  val googleLoading = remember { mutableStateOf(false) }
  val googleError = remember { mutableStateOf<String?>(null) }
  val context = LocalContext.current
  // The coroutine for the Google request runs in this scope, so it is cancelled if the sheet
  // leaves composition.
  val sheetScope = rememberCoroutineScope()

  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
  ) {
    // The column scrolls so the longer account view with its upgrade cards stays reachable on
    // short screens.
    val scroll = rememberScrollState()
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(scroll)
        .padding(horizontal = 24.dp)
        .padding(bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Branch order matters: checkoutHtml is tested first, so a checkout in progress replaces the
      // account view even though the user is signed in; signedIn is consulted only when no
      // checkout page is present.
      when {
        // ── Checkout in progress ─────────────────────────────────────
        checkoutHtml != null -> {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Secure checkout", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCheckoutClose) { Text("Close") }
          }
          Text(
            "You'll be taken to the secure payment page to complete the upgrade. After paying, your plan updates automatically.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
          // Billed amount in ZAR, with the USD price alongside.
          val usd = usdForKind(checkoutKind, payMethods)
          // The billed line appears only when a USD price and a rate are both known; usdForKind
          // returns null for a null or unknown checkoutKind, which hides both lines. Example: kind
          // "pass" with no payMethods gives 19.0, and a rate of 18.5 gives 351.5, shown as R351.50
          // ($19.00).
          if (usd != null && zarRate != null) {
            val zar = usd * zarRate
            Text(
              "You'll be billed R${"%.2f".format(zar)} ($${"%.2f".format(usd)})",
              color = MaterialTheme.colorScheme.secondary,
              style = MaterialTheme.typography.labelLarge,
            )
            Text(
              "PayFast bills in South African Rand · rate updates hourly",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodySmall,
            )
          }
          // Handing onCheckoutFinished down lets the WebView end the checkout itself when the
          // payment page redirects to a return URL.
          PaymentWebView(html = checkoutHtml, onCheckoutFinished = onCheckoutFinished)
        }

        // ── Signed in: account ───────────────────────────────────────
        signedIn -> {
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            AccountAvatar(name = userEmail, avatarUrl = userAvatar, size = 44.dp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
              Text(userEmail ?: "Signed in", style = MaterialTheme.typography.titleMedium)
              // A Premium Export Pass without a subscription shows the days
              // remaining and its end date instead of the plan name.
              val expiry = parsePassExpiry(premiumExpiresAt)
              // Needs the plan string to be exactly "premium" and an expiry that parses; a
              // subscriber with an expiry, a blank value or any parse failure falls back to the
              // plan label.
              if (plan == "premium" && expiry != null && !isSubscriber) {
                // The singular form is used only for exactly one day: 1 gives "1 day left", while
                // 0, which is also what a past expiry is clamped to, gives "0 days left".
                Text(
                  "Export Pass · ${expiry.daysLeft} day${if (expiry.daysLeft == 1L) "" else "s"} left",
                  color = MaterialTheme.colorScheme.primary,
                  style = MaterialTheme.typography.bodySmall,
                )
                Text(
                  "Until ${expiry.dateLabel} · does not renew",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodySmall,
                )
              } else {
                // planLabel turns null or any unrecognised plan into "Free", so this reads "Free
                // plan" for those.
                Text(
                  "${planLabel(plan)} plan",
                  color = MaterialTheme.colorScheme.primary,
                  style = MaterialTheme.typography.bodySmall,
                )
              }
            }
          }

          // Agency is treated as the top tier, so its users get a message instead of the upgrade
          // section; premium users see only the Agency card, because the Premium and Export Pass
          // cards are hidden by the plan checks below.
          if (plan != "agency") {
            HorizontalDivider()
            Text("Upgrade", style = MaterialTheme.typography.titleMedium)
            when {
              // While checkout is being prepared the spinner replaces every option, so a second
              // checkout cannot be started from here until checkoutLoading turns false.
              checkoutLoading -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(
                  "Preparing secure checkout…",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
                )
              }
              else -> {
                // An error from an earlier checkout attempt sits above the options, which stay
                // clickable so the user can retry.
                if (checkoutError != null) {
                  Text(
                    checkoutError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
                if (plan != "premium") {
                  // The server amount string is shown as given with a dollar sign; when payMethods
                  // or its entry is missing, fixed defaults are shown that match the numbers
                  // usdForKind falls back to when pricing the checkout.
                  val price = payMethods?.subscription?.amount?.let { "\$$it/mo" } ?: "\$9.99/mo"
                  // The kind passed to onUpgrade ("subscription", "agency" or "pass") is the same
                  // key usdForKind switches on when checkoutKind comes back, so the two sets of
                  // strings must stay in sync.
                  UpgradeOption(
                    title = "Premium",
                    price = price,
                    description = "Up to 100,000 products per scrape",
                    action = "Upgrade",
                    enabled = true,
                  ) { onUpgrade("subscription") }
                }
                val agencyPrice = payMethods?.agency?.amount?.let { "\$$it/mo" } ?: "\$39.00/mo"
                // Default of 25 feeds is shown when the server gives no agency entry or no feed
                // count.
                val feeds = payMethods?.agency?.feeds ?: 25L
                UpgradeOption(
                  title = "Agency",
                  price = agencyPrice,
                  description = "$feeds live feeds · many stores",
                  action = "Upgrade",
                  enabled = true,
                ) { onUpgrade("agency") }
                if (plan != "premium") {
                  val passPrice = payMethods?.pass?.amount?.let { "\$$it" } ?: "\$19.00"
                  val passDays = payMethods?.pass?.days ?: 3L
                  UpgradeOption(
                    title = "Export Pass",
                    price = passPrice,
                    description = "$passDays days of Premium limits, one-off",
                    action = "Buy",
                    enabled = true,
                  ) { onUpgrade("pass") }
                }
              }
            }
          } else {
            HorizontalDivider()
            Text(
              "You're on the top plan. Enjoy the full catalog.",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium,
            )
          }

          HorizontalDivider()
          OutlinedButton(
            onClick = onManageAccount,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
            contentPadding = PaddingValues(vertical = 14.dp),
          ) {
            Text(
              "Manage account",
              color = MaterialTheme.colorScheme.primary,
              fontWeight = FontWeight.SemiBold,
            )
          }
          // Signing out also dismisses, so the sheet closes instead of switching to the sign-in
          // form once signedIn turns false.
          Button(
            onClick = { onSignOut(); onDismiss() },
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 14.dp),
          ) { Text("Sign out") }
          TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Close") }
        }

        // ── Signed out: sign-in form ─────────────────────────────────
        else -> {
          Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Image(
              painterResource(R.drawable.ic_logo_mark), null,
              modifier = Modifier.size(28.dp),
            )
            Text("Sign in", style = MaterialTheme.typography.headlineSmall)
          }
          Text(
            "Guest scrapes export up to 10 products. Sign in with your Velrotra account to use your plan's limits.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
          )
          // Google sign-in through Credential Manager.
          OutlinedButton(
            onClick = {
              if (!googleLoading.value && !loading) {
                // Set before the coroutine starts, so a second tap is rejected by the guard above
                // and the button disables on the next recomposition.
                googleLoading.value = true
                // Clearing the old Google error lets the caller's error, if any, show while the
                // new attempt runs.
                googleError.value = null
                sheetScope.launch {
                  try {
                    // Credential Manager shows its account picker through this context; a new
                    // manager is created on each tap.
                    val credentialManager = CredentialManager.create(context)
                    // setFilterByAuthorizedAccounts(false) lists every Google account on the
                    // device, not only ones that have already authorized the app, so first-time
                    // users can pick an account.
                    val option = GetGoogleIdOption.Builder()
                      .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                      .setFilterByAuthorizedAccounts(false)
                      .build()
                    val request = GetCredentialRequest.Builder()
                      .addCredentialOption(option)
                      .build()
                    // Suspends until the user picks an account or the request fails; the outcomes
                    // are sorted by the catch clauses below.
                    val result = credentialManager.getCredential(context, request)
                    val credential = result.credential
                    // Only a CustomCredential of the Google ID token type is accepted; any other
                    // credential ends in the fallback message rather than an exception.
                    if (credential is CustomCredential &&
                      credential.type ==
                      GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                      // createFrom reads the token out of the credential's data bundle, and the
                      // raw ID token is handed to the caller; nothing here signs the user in by
                      // itself.
                      onGoogleSignIn(GoogleIdTokenCredential.createFrom(credential.data).idToken)
                    } else {
                      googleError.value =
                        "Google sign-in isn't available here. Use email and password."
                    }
                  } catch (_: GetCredentialCancellationException) {
                    // User dismissed the account picker — not an error.
                  } catch (e: GetCredentialException) {
                    // Catch order matters: the cancellation subclass is caught first and ignored,
                    // other GetCredentialException values show their message when it is non-null,
                    // and any other exception gets the generic text.
                    googleError.value = e.message
                      ?.let { "Google sign-in failed: $it" }
                      ?: "Google sign-in failed. Use email and password."
                  } catch (_: Exception) {
                      googleError.value = "Google sign-in failed. Use email and password."
                  } finally {
                    // Reset on every exit path, including a dismissed picker, so both buttons
                    // become enabled again.
                    googleLoading.value = false
                  }
                }
              }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && !googleLoading.value,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
          ) {
            // The spinner takes the label's place while the request runs, keeping the button the
            // same width.
            if (googleLoading.value) {
              CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
              Text("Continue with Google")
            }
          }
          Row(verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f))
            Text(
              "or",
              modifier = Modifier.padding(horizontal = 12.dp),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.labelMedium,
            )
            HorizontalDivider(Modifier.weight(1f))
          }
          OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
          )
          OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
          )
          // A Google error outranks the caller's error; it is cleared only when a new Google
          // attempt starts, not by an email sign-in.
          val displayedError = googleError.value ?: error
          if (displayedError != null) {
            Text(
              displayedError,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodySmall,
            )
          }
          // Email and password are passed exactly as typed, empty strings and surrounding spaces
          // included; no validation happens here.
          Button(
            onClick = {
              onSignIn(email.value, password.value)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && !googleLoading.value,
            contentPadding = PaddingValues(vertical = 14.dp),
          ) {
            // The caller's loading flag drives this spinner and also disables the Google button.
            if (loading) {
              CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
              Text("Sign in")
            }
          }
          TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
      }
    }
  }
}

/**
 * Matching is exact and case-sensitive, so any plan string other than "premium" or "agency", null
 * included, is labelled Free.
 */
private fun planLabel(plan: String?): String = when (plan) {
  "premium" -> "Premium"
  "agency" -> "Agency"
  else -> "Free"
}

/**
 * Parses a "YYYY-MM-DD HH:MM:SS" UTC timestamp into days left and a date label;
 * null when blank or unparseable.
 */
private fun parsePassExpiry(raw: String?): PassExpiry? {
  if (raw.isNullOrBlank()) return null
  return try {
    // Replacing the single space with T and appending Z turns the stored form into ISO-8601 UTC
    // text that Instant.parse accepts; any other shape, such as text that already carries an
    // offset, throws and yields null.
    val iso = raw.replace(' ', 'T') + "Z"
    val instant = Instant.parse(iso)
    // toDays truncates toward zero, so 2 days 23 hours left reports 2 and a pass in its last day
    // reports 0; a past expiry would be negative and is clamped to 0.
    val days = Duration.between(Instant.now(), instant).toDays().coerceAtLeast(0)
    // The label uses the device time zone, so near midnight UTC the shown date can differ from the
    // date in the raw timestamp.
    val label = instant.atZone(ZoneId.systemDefault())
      .format(DateTimeFormatter.ofPattern("MMM d, yyyy"))
    PassExpiry(days, label)
  } catch (_: Exception) {
    null
  }
}

/**
 * Account avatar: the user's picture when available, otherwise a brand
 * circle with their initial.
 */
@Composable
fun AccountAvatar(name: String?, avatarUrl: String?, size: Dp) {
  // With size 44dp the box is 48dp; the 2dp padding on each side leaves exactly 44dp for the
  // picture, and the 2dp border is drawn inside that padding ring.
  val border = MaterialTheme.colorScheme.primary
  val box = Modifier
    .size(size + 4.dp)
    .clip(CircleShape)
    .border(2.dp, border, CircleShape)
    .padding(2.dp)
  Box(modifier = box, contentAlignment = Alignment.Center) {
    // Only a null URL selects the initial; any non-null string, even an empty one, is handed to
    // AsyncImage.
    if (avatarUrl != null) {
      AsyncImage(
        model = avatarUrl,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize().clip(CircleShape),
      )
    } else {
      Box(
        modifier = Modifier.fillMaxSize().clip(CircleShape)
          .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
      ) {
        // A null or blank name gives "?"; otherwise the first non-space character is uppercased,
        // so "  bob" gives "B".
        val initial = (name ?: "?").trim().firstOrNull()?.uppercase() ?: "?"
        Text(initial, color = MaterialTheme.colorScheme.onPrimary,
          style = MaterialTheme.typography.titleMedium)
      }
    }
  }
}

/** USD price for [kind], with default prices as fallback; null for unknown kinds. */
private fun usdForKind(kind: String?, payMethods: PayMethodsResponse?): Double? = when (kind) {
  "subscription" -> payMethods?.subscription?.amount?.toDoubleOrNull() ?: 9.99
  "pass" -> payMethods?.pass?.amount?.toDoubleOrNull() ?: 19.0
  "agency" -> payMethods?.agency?.amount?.toDoubleOrNull() ?: 39.0
  else -> null
}

/**
 * Lays out one option card with the title and price on a line, the description below, and a button
 * fixed at 100dp so the "Upgrade" and "Buy" buttons line up across cards.
 */
@Composable
private fun UpgradeOption(
  title: String,
  price: String,
  description: String,
  action: String,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  BrandCard(modifier = Modifier.fillMaxWidth()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the text all the width left after the fixed-width button, so long
      // descriptions wrap instead of pushing the button off the card.
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(title, style = MaterialTheme.typography.titleSmall)
          Text(price, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge)
        }
        Text(description,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      }
      Button(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        modifier = Modifier.width(100.dp),
      ) { Text(action) }
    }
  }
}

/**
 * The web account page, shown full screen with a back button; the session
 * token is passed to it as a cookie.
 */
@Composable
fun AccountPageScreen(token: String, onClose: () -> Unit) {
  Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
      Text("Manage account", style = MaterialTheme.typography.titleMedium)
    }
    // The factory runs only when the view is created, so the cookie is set and the page loaded
    // once; a later change of token does not reload this WebView.
    AndroidView(
      factory = { ctx ->
        WebView(ctx).apply {
          settings.javaScriptEnabled = true
          // The cookie is set before loadUrl is called, so the first request for the account page
          // already carries it; Path=/ scopes it to every path on that host.
          CookieManager.getInstance().setCookie(
            ApiConfig.BASE_URL, "token=$token; Path=/"
          )
          // A plain WebViewClient keeps link navigation inside this WebView instead of handing
          // URLs to an external browser.
          webViewClient = WebViewClient()
          loadUrl("${ApiConfig.BASE_URL}/account")
        }
      },
      modifier = Modifier.fillMaxSize(),
    )
  }
}

@Composable
private fun PaymentWebView(html: String, onCheckoutFinished: () -> Unit) {
  // The checkout page is loaded inline; redirects to payment-success /
  // payment-cancel finish the checkout.
  AndroidView(
    factory = { ctx ->
      WebView(ctx).apply {
        // JavaScript is enabled so that scripts in the supplied checkout HTML run.
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
          override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
          ): Boolean {
            // A null request yields an empty string, which matches neither return marker and lets
            // the load go ahead.
            val url = request?.url?.toString().orEmpty()
            // Returning true cancels navigation to the return page, so it is never shown; every
            // other URL returns false and the WebView loads it itself.
            return if (isReturnUrl(url)) {
              onCheckoutFinished()
              true
            } else {
              false
            }
          }
        }
        // Using BASE_URL as the base lets relative links and scripts in the HTML resolve against
        // the API host and gives the page that origin.
        loadDataWithBaseURL(
          ApiConfig.BASE_URL, html, "text/html", "utf-8", null
        )
      }
    },
    modifier = Modifier.fillMaxWidth().heightIn(min = 420.dp),
  )
}

/**
 * A plain substring test anywhere in the URL, so a path or query parameter that merely contains
 * either text also counts as a return.
 */
private fun isReturnUrl(url: String): Boolean =
  url.contains("payment-success") || url.contains("payment-cancel")
