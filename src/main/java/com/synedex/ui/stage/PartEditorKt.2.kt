package com.synedex.ui.stage

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synedex.stage.PartConfig

// Tab row content of the part editor dialog; the sound tabs are only enabled when the part has a sound.
@Composable
private fun PartEditorTabs(config: PartConfig, state: MutableIntState) {
    // Each tab's index in state must match its position here. General, index 0, has no enabled
    // flag, so a part without a sound still has one selectable tab.
    Tab(selected = state.intValue == 0, onClick = { state.intValue = 0 }, modifier = Modifier.height(48.dp), text = { Text("General", fontSize = 13.sp) })
    // Disabling only blocks clicks. It does not move a selection already at 1 to 3 back to 0.
    Tab(selected = state.intValue == 1, onClick = { state.intValue = 1 }, enabled = config.hasSound, modifier = Modifier.height(48.dp), text = { Text("Impact", fontSize = 13.sp) })
    Tab(selected = state.intValue == 2, onClick = { state.intValue = 2 }, enabled = config.hasSound, modifier = Modifier.height(48.dp), text = { Text("Roll", fontSize = 13.sp) })
    Tab(selected = state.intValue == 3, onClick = { state.intValue = 3 }, enabled = config.hasSound, modifier = Modifier.height(48.dp), text = { Text("Slide", fontSize = 13.sp) })
}
