package com.synedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Both slot-row lambdas are held once in this object so every use gets the same instance and never
 * rebuilds it.
 */
object `ComposableSingletons$MainScreenKt` {
  /**
   * The key passed here must stay equal to the one in the trace call and unique within this
   * object.
   */
  internal val `lambda$-1555058438`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1555058438,
          /* tracked = */
          false,
          object : Function3<RowScope, Composer, Int, Unit> {
            public override fun invoke(
              rowScope: RowScope,
              composer: Composer,
              changed: Int,
            ) {
              sourceInformation(composer, "C147@7647L61:MainScreen.kt#yq8yer")
              // The body runs unless bits 1 and 16 of changed come out as exactly 16: changed = 16
              // skips, while 17 or 0 runs.
              if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                  traceEventStart(
                    -1555058438,
                    changed,
                    -1,
                    "com.synedex.ui.ComposableSingletons\$MainScreenKt.lambda\$-1555058438.<anonymous> (MainScreen.kt:147)"
                  )
                }
                Text(
                    text = "PANIC",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Checked again so an end event is only emitted if tracing is still active.
                if (isTraceInProgress()) {
                  traceEventEnd()
                }
              } else {
                // Skipping must still step past this group so later slots stay aligned.
                composer.skipToGroupEnd()
              }
            }
          },
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1740452186`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1740452186,
          /* tracked = */
          false,
          object : Function3<RowScope, Composer, Int, Unit> {
            public override fun invoke(
              rowScope: RowScope,
              composer: Composer,
              changed: Int,
            ) {
              sourceInformation(composer, "C105@5210L43:MainScreen.kt#yq8yer")
              if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                  traceEventStart(
                    -1740452186,
                    changed,
                    -1,
                    "com.synedex.ui.ComposableSingletons\$MainScreenKt.lambda\$-1740452186.<anonymous> (MainScreen.kt:105)"
                  )
                }
                Text(
                    text = "PANIC",
                    fontWeight = FontWeight.Bold,
                )
                if (isTraceInProgress()) {
                  traceEventEnd()
                }
              } else {
                composer.skipToGroupEnd()
              }
            }
          },
      ) as Function3<RowScope, Composer, Int, Unit>
}
