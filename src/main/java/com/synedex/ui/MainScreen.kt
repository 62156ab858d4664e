/*
 * Root composable that shows either a full-screen live view or a five-section preparation layout.
 * The section index and the live flag are kept with rememberSaveable, so they survive
 * configuration changes. Both view models are shared: the MIDI one supplies the panic action in
 * every header and in live mode, and the setlist one feeds both the setlist and live screens. In
 * preparation mode it picks a compact or tablet header by screen width, then shows the welcome
 * dialog, the demo-only update check and the selected section's content.
 */
package com.synedex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.synedex.OxeApplication
import com.synedex.license.Edition
import com.synedex.ui.catalog.WelcomeDialog
import com.synedex.ui.diagnostics.AudioDiagnosticsScreen
import com.synedex.ui.library.LibraryScreen
import com.synedex.ui.midi.MidiSetupScreen
import com.synedex.ui.midi.MidiViewModel
import com.synedex.ui.setlist.LiveScreen
import com.synedex.ui.setlist.SetlistScreen
import com.synedex.ui.setlist.SetlistViewModel
import com.synedex.ui.stage.StageScreen
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.update.UpdateDialog

@Composable
fun MainScreen() {
    // Section index from 0 to 4, in the order PALCO, SETLIST, SONS, MIDI, AUDIO; the when block at
    // the bottom shows the audio section for any other value.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Set by SetlistScreen's onGoLive and cleared by LiveScreen's onClose; while true, nothing
    // else on this screen is composed.
    var live by rememberSaveable { mutableStateOf(false) }
    val midiVm: MidiViewModel = viewModel()
    // Both come from viewModel() in this same scope, so switching into and out of live mode keeps
    // the same instances. That is why LiveScreen sees the setlist state prepared in SetlistScreen.
    val setlistVm: SetlistViewModel = viewModel()

    if (live) {
        Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            LiveScreen(setlistVm, onPanic = midiVm::panic, onClose = { live = false })
        }
        // Returning early removes the header, dialogs and update effect from composition. When
        // live mode closes, the LaunchedEffect below enters composition again and runs its check
        // once more, if its conditions hold.
        return
    }
    // Modo preparação: 5 abas.
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        .windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Reading LocalConfiguration makes rotation recompose with the new width. For example, a
        // 411dp-wide phone gets the compact row, while an 800dp tablet gets the TabRow.
        val isCompact = LocalConfiguration.current.screenWidthDp < 600
        // Abas do layout largo (tablet), na mesma linha do botão de pânico.
        val tabs: @Composable (Modifier) -> Unit = { modifier ->
            TabRow(index, modifier = modifier, containerColor = MaterialTheme.colorScheme.background,
                contentColor = OxeColors.accent) {
                // This label order must match the labels list in the compact row and the when
                // block at the bottom, because index is the only link between them.
                listOf("PALCO", "SETLIST", "SONS", "MIDI", "AUDIO").forEachIndexed { i, t ->
                    Tab(selected = index == i, onClick = { index = i },
                        modifier = Modifier.height(if (isCompact) 46.dp else 52.dp)) {
                        Text(t, fontWeight = FontWeight.Bold,
                            fontSize = if (isCompact) 13.sp else TextUnit.Unspecified,
                            maxLines = 1)
                    }
                }
            }
        }
        val ctx = LocalContext.current
        // Edição DEMO sem licença ativada mostra o selo DEMO.
        val app = ctx.applicationContext as OxeApplication
        // The activation flow is collected with lifecycle awareness, so the badge disappears as
        // soon as activation completes, with no restart.
        val licActivated = app.license.activated.collectAsStateWithLifecycle()
        // The badge appears only when both conditions hold: a demo edition and no activated
        // license.
        val showDemoBadge = Edition.isDemo() && !licActivated.value
        // Selo DEMO (atalho para a seção Audio) e botão de pânico.
        val demoBadgeAndPanic: @Composable () -> Unit = {
            if (showDemoBadge) {
                // Tapping the badge sets index to 4, which opens the AUDIO section.
                Text(
                    "DEMO",
                    modifier = Modifier.padding(start = 12.dp)
                        .background(OxeColors.accent, RoundedCornerShape(6.dp))
                        .clickable { index = 4 }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = OxeColors.onAccent,
                    fontWeight = FontWeight.Bold)
            }
            // O PÂNICO fica aqui no topo.
            Button(onClick = midiVm::panic,
                modifier = Modifier.padding(start = 12.dp).height(if (isCompact) 44.dp else 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OxeColors.danger, contentColor = Color.White),
            ) { Text("PÂNICO", fontWeight = FontWeight.Black) }
        }
        // The compact layout builds its own row instead of a TabRow, so the five labels, the badge
        // and the panic button fit on one 48dp line without scrolling.
        if (isCompact) {
            // Uma linha só: 5 seções igualmente divididas (sem rolar), seguidas
            // do selo DEMO e de um PÂNICO compacto.
            Row(modifier = Modifier.fillMaxWidth().height(48.dp).padding(start = 4.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val labels = listOf("PALCO", "SETLIST", "SONS", "MIDI", "AUDIO")
                // Labels shrink from 12sp to 11sp when the badge takes part of the row's width.
                val labelSize = if (showDemoBadge) 11.sp else 12.sp
                labels.forEachIndexed { i, t ->
                    val selected = index == i
                    // The Row measures the unweighted badge and panic button first. The five
                    // weight(1f) boxes then split the remaining width equally.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().clickable { index = i },
                        contentAlignment = Alignment.Center
                    ) {
                        // Unselected labels use the accent color at 60% alpha, so color alone
                        // marks the active section.
                        Text(t, color = if (selected) OxeColors.accent else OxeColors.accent.copy(alpha = 0.6f),
                            fontSize = labelSize, fontWeight = FontWeight.Bold, maxLines = 1)
                        // Indicador da seção ativa: uma barrinha embaixo, sem
                        // deslocar a largura da fila.
                        if (selected) Box(
                            modifier = Modifier.align(Alignment.BottomCenter)
                                .fillMaxWidth(0.8f).height(3.dp)
                                .background(OxeColors.accent, RoundedCornerShape(2.dp))
                        )
                    }
                }
                // This is the compact copy of the wide badge, with the same jump to index 4 but
                // smaller padding and text.
                if (showDemoBadge) {
                    Text("DEMO",
                        modifier = Modifier.padding(start = 4.dp)
                            .background(OxeColors.accent, RoundedCornerShape(5.dp))
                            .clickable { index = 4 }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = OxeColors.onAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // This calls the same panic action as the wide header and LiveScreen, with tighter
                // padding so it fits the 48dp row.
                Button(onClick = midiVm::panic,
                    modifier = Modifier.padding(start = 6.dp).height(40.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OxeColors.danger, contentColor = Color.White),
                ) { Text("PÂNICO", fontWeight = FontWeight.Black) }
            }
        } else {
            // Tablet (≥600dp): tudo na mesma linha.
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The tabs take whatever width is left after the badge and the panic button.
                tabs(Modifier.weight(1f)); demoBadgeAndPanic()
            }
        }
        // Boas-vindas enquanto o catálogo de timbres pedir.
        val welcome = rememberSaveable {
            // needsWelcome is read only on first composition. After recreation, the saved flag is
            // restored instead, so the dialog stays closed once onDone has run.
            mutableStateOf(app.timbres.needsWelcome)
        }
        // The dialog stays up until onDone runs, which tells the catalog it is finished and clears
        // the saved flag.
        if (welcome.value) {
            // The import action switches to SONS; the dialog then closes through onDone.
            WelcomeDialog(
                onImport = { index = 2 },
                onDone = { app.timbres.welcomeDone(); welcome.value = false },
            )
        }
        // Verificação de atualização só no DEMO, depois das boas-vindas; falhas
        // são ignoradas.
        if (Edition.isDemo() && !welcome.value) {
            // Keyed on Unit, so the check runs once each time this branch enters composition. Any
            // exception from the check is swallowed by runCatching.
            LaunchedEffect(Unit) { runCatching { app.updater.check(false) } }
            // Gating on the closed welcome dialog keeps the two dialogs from showing at the same
            // time.
            UpdateDialog(app.updater)
        }
        // Peso único para o conteúdo de cada aba.
        Box(modifier = Modifier.weight(1f)) {
            // Only the selected section is composed, so state a section keeps inside its own
            // composition is dropped when the user switches away, unless its view model holds it.
            when (index) {
                0 -> StageScreen()
                1 -> SetlistScreen(setlistVm, onGoLive = { live = true })
                2 -> LibraryScreen()
                3 -> MidiSetupScreen(midiVm)
                else -> AudioDiagnosticsScreen()
            }
        }
    }
}
