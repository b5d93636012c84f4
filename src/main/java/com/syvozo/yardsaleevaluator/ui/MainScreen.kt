/*
 * The main screen connects the camera, the gallery and the results to MainViewModel. It collects
 * four of the view model's state flows and starts the camera when the PreviewView is created.
 * Captured or picked images go to the view model for analysis. Camera permission is checked once
 * and, if missing, requested on first entry. The preview shows only while it is granted. A local
 * showDetails flag, together with the analysis state, decides when the detailed analysis sheet
 * shows.
 */
package com.syvozo.yardsaleevaluator.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syvozo.yardsaleevaluator.ui.components.ResultsSection
import com.syvozo.yardsaleevaluator.ui.util.DetailedAnalysisSheet

/**
 * Camera preview on top, the capture, gallery and detail buttons, and the results below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onHistoryClick: () -> Unit,
    onSettingsClick: () -> Unit,
    viewModel: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each collectAsState call recomposes the screen when its view model flow emits.
    val appState by viewModel.appState.collectAsState()
    val capturedImage by viewModel.capturedImageData.collectAsState()
    val detailedAnalysis by viewModel.detailedAnalysis.collectAsState()
    val isAnalyzingDetails by viewModel.isAnalyzingDetails.collectAsState()
    // Plain remember, so the flag resets to false on rotation or re-entry, and the sheet closes
    // with it.
    var showDetails by remember { mutableStateOf(false) }

    // Read once when the screen first composes; after that only the launcher's result below
    // changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips the flag to true, which composes the AndroidView and so starts the camera; a
    // denial leaves the text in its place.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { hasCameraPermission = it }
    // Keyed on Unit, so the request is made once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // GetContent hands back a content Uri, or null when the user backs out. A null Uri, or a
    // stream that cannot be opened, means analyzePickedImage is never called. Otherwise the whole
    // file is read into memory first.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { input -> input.readBytes() } }
            ?.let { viewModel.analyzePickedImage(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Yard Sale Evaluator") },
                actions = {
                    IconButton(onClick = onHistoryClick) {
                        Icon(Icons.Default.History, contentDescription = "History")
                    }
                    IconButton(onClick = onSettingsClick) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // This box and ResultsSection both have weight 1f, so they split the height left over
            // after the button row equally.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (hasCameraPermission) {
                    // The factory runs only when the view is first created, so startCamera is
                    // called once per AndroidView. It is not called again on recomposition.
                    AndroidView(
                        factory = { PreviewView(it).also { view -> viewModel.startCamera(lifecycleOwner, view) } },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text("Camera permission is needed for the preview")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
            ) {
                // Capture and Gallery share the isCapturing guard, so neither can start a second
                // image while one is in progress.
                Button(onClick = { viewModel.capturePhoto() }, enabled = !viewModel.isCapturing) {
                    Text("Capture")
                }
                Button(onClick = { galleryLauncher.launch("image/*") }, enabled = !viewModel.isCapturing) {
                    Text("Gallery")
                }
                // showDetails is set before the request starts. The sheet then appears as soon as
                // isAnalyzingDetails turns true, and the button stays disabled until that analysis
                // ends.
                Button(
                    onClick = { showDetails = true; viewModel.requestDetailedAnalysis() },
                    enabled = capturedImage != null && !isAnalyzingDetails
                ) {
                    Text("Details")
                }
            }
            ResultsSection(
                appState = appState,
                onEbayClick = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    // Both conditions must hold. After a tap, the sheet waits until the analysis is running or
    // present. Dismissing clears the flag and the analysis, so the sheet stays closed until the
    // next tap.
    if (showDetails && (detailedAnalysis != null || isAnalyzingDetails)) {
        DetailedAnalysisSheet(
            analysis = detailedAnalysis,
            isAnalyzing = isAnalyzingDetails,
            onDismiss = { showDetails = false; viewModel.clearDetailedAnalysis() }
        )
    }
}
