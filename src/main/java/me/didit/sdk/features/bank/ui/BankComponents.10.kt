package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

// Lays out bank tiles in rows of two and reports the flat index of the chosen tile.
@Composable
fun BankTileGrid(names: List<Pair<String, String>>, onSelect: (Int) -> Unit) {
    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An odd count leaves a last chunk of one tile, and an empty list draws no rows.
        names.chunked(2).forEachIndexed { rowIndex, rowNames ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The multiplier must match the chunk size of 2 so onSelect gets the index into
                // names; row 1, column 1 gives 1*2+1 = 3.
                rowNames.forEachIndexed { colIndex, (name, abbr) ->
                    val index = rowIndex * 2 + colIndex
                    // Equal weight splits each row's width evenly between its tiles.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .clip(RoundedCornerShape(rowRadius()))
                            .background(ThemeManager.surface2)
                            .clickable(role = Role.Button) { onSelect(index) }
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BankMark(name, abbr)
                        // Long names are cut to one line with an ellipsis, so every tile stays a
                        // single line of text.
                        Text(
                            text = name,
                            color = ThemeManager.pillText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = rowTitleStyle(),
                        )
                    }
                }
                // Keeps a lone last tile at half width.
                if (rowNames.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
