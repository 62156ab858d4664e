package com.synedex.ui.stage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.PartConfig
import com.synedex.stage.StageController
import com.synedex.ui.components.Chip
import com.synedex.ui.components.ChipRow
import com.synedex.ui.theme.OxeColors

// Sound tab of the part editor: collects the sound sources, presets and file statuses,
// lets the user pick an instrument and filter the presets, and lists the matching presets.
@Composable
private fun SoundTab(model: StageViewModel, part: Int, config: PartConfig, onChosen: () -> Unit) {
    val sources by model.sources.collectAsStateWithLifecycle()
    val presets by model.presets.collectAsStateWithLifecycle()
    val fileStatus by model.fileStatus.collectAsStateWithLifecycle()

    // Computed only once per composition, so if the sources arrive after the first frame and no
    // sound font is set, no chip is selected until the user taps one.
    var selectedFile by remember {
        mutableStateOf(config.soundFont ?: sources.firstOrNull()?.key)
    }
    var search by remember { mutableStateOf("") }

    // Load the presets of the chosen file if they are not known yet
    LaunchedEffect(selectedFile) {
        val f = selectedFile
        if (f != null && presets[f] == null) model.preload(f)
    }

    if (sources.isEmpty()) {
        Text(
            "A biblioteca esta vazia. Importe um SoundFont (SF2) ou uma pasta de WAVs na aba SONS.",
            color = OxeColors.warn,
        )
        return
    }

    Text("Instrumento (SF2 ou WAV)", color = OxeColors.textDim)
    ChipRow {
        sources.forEach { src ->
            Chip(
                selected = src.key == selectedFile,
                label = src.label,
                onClick = { selectedFile = src.key },
            )
        }
    }

    Spacer(Modifier.height(8.dp))
    // With nothing selected, the status, filter and preset list are not shown.
    val file = selectedFile ?: return
    when (val st = fileStatus[file]) {
        StageController.FileStatus.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.width(24.dp).height(24.dp))
            Text("  Carregando ${model.displayName(file)}...")
        }
        is StageController.FileStatus.Failed -> Text("Falha: ${st.message}", color = OxeColors.danger)
        null -> Unit
    }

    // Empty until the file's presets are known, for example while it is still loading.
    val list = presets[file].orEmpty()
    OutlinedTextField(
        value = search,
        onValueChange = { search = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Filtrar patches") },
        singleLine = true,
    )
    Spacer(Modifier.height(6.dp))
    // A blank filter shows every preset; otherwise the trimmed text is matched case-insensitively,
    // so "  piano " matches "Grand Piano".
    val filtered = if (search.isBlank()) list else list.filter { it.name.contains(search.trim(), ignoreCase = true) }
    LazyColumn(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Bank 128, program 0 gives the key "128:0"; each bank and program pair must appear only
        // once per file, since LazyColumn rejects duplicate keys.
        items(filtered, key = { "${it.bank}:${it.program}" }) { p ->
            val current = config.sourceKey == file && config.presetProgram == p.program && config.presetBank == p.bank
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(p.name.ifBlank { "(sem nome)" }, color = if (current) OxeColors.accent else OxeColors.text)
                    Text("banco ${p.bank} . program ${p.program}", color = OxeColors.textDim)
                }
                Button(onClick = {
                    model.setPartSound(part, file, p.program, p.bank)
                    model.previewPreset(file, p.program, p.bank)
                    onChosen()
                }) { Text(if (current) "Em uso" else "Usar") }
                Spacer(Modifier.width(4.dp))
                // Plays the preset without assigning it to the part.
                OutlinedButton(onClick = { model.previewPreset(file, p.program, p.bank) }) { Text("Ouvir") }
            }
        }
    }
}
