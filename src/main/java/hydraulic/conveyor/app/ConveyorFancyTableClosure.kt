/*
 * Lays out a Mordant table with a bold blue header and titled body rows, removing padding and
 * borders so that a "│" cell after each title is the only divider. zip pairs row titles with row
 * data and drops extras from the longer list, so 3 titles with 2 data rows render 2 rows.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.rendering.BorderType
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.table.Borders
import com.github.ajalt.mordant.table.TableBuilder
import com.github.ajalt.mordant.widgets.Text

internal class ConveyorFancyTableClosure(
	
	private val columnTitles: List<String>,
	private val rowTitles: List<String>,
	private val rowData: List<List<String>>
	
) : (TableBuilder) -> Unit {
	
	override fun invoke(table: TableBuilder) {
		table.padding(0, 0)
		table.borderType = BorderType.SQUARE
		table.borders = Borders.NONE
		
		table.header {
			row {
				style(bgColor = TextColors.blue, bold = true)
				// The blank corner cell keeps the column titles above the data cells instead of
				// above the title column.
				cell(Text(" "))
				cell(Text("│"))
				cellsFrom(columnTitles.map { Text(" $it ") })
			}
		}
		table.body {
			// Alternating rows get a gray background.
			rowStyles(TextStyle(bgColor = TextColors.gray), TextStyle())
			rowTitles.zip(rowData) { rowTitle, cells ->
				row {
					cell(Text(rowTitle))
					cell(Text("│"))
					// Data cells are centred, while row titles keep the default alignment.
					for (cell in cells) cell(Text(cell, align = TextAlign.CENTER))
				}
			}
		}
	}
	
}
