/*
 * Collects receipt content as an ordered list of blocks: each DSL call appends one Block in call
 * order, and build() copies that list into a Receipt together with the default style and layout
 * direction. Nested lambdas for lines and tables run against short-lived scopes, and the cells or
 * rows they gather are read once the lambda returns and stored in the new block.
 */
package dev.escpos.core

/** The receipt DSL — see [receipt]. */
public class ReceiptBuilder internal constructor(
    private val defaultStyle: TextStyle,
    private val direction: LayoutDirection = LayoutDirection.Ltr,
) {
    /**
     * Order here is print order. build() copies it with toList, so blocks added later never change
     * a Receipt that was already built.
     */
    private val blocks = mutableListOf<Block>()

    /** A plain (or other-styled) line of text. */
    public fun text(
        value: String,
        style: TextStyle = defaultStyle,
        align: TextAlign = TextAlign.Start,
    ) {
        // Style falls back to the builder's defaultStyle, so a receipt-wide style is given once
        // and only differing lines pass their own.
        blocks += Block.Text(value, style, align)
    }

    /** Blank vertical spacing. */
    public fun space(dots: Int) {
        blocks += Block.Space(dots)
    }

    /** A horizontal separator rule. */
    public fun rule(thickness: Int = 2) {
        blocks += Block.Rule(thickness)
    }

    /**
     * Centered (by default) image block. [maxWidthDots] caps the painted
     * width in dots.
     */
    public fun image(image: RasterImage, align: TextAlign = TextAlign.Center, maxWidthDots: Int? = null) {
        blocks += Block.Image(image, align, maxWidthDots)
    }

    /** QR code block ([moduleDots] = dots per module). */
    public fun qr(data: String, moduleDots: Int = 4, align: TextAlign = TextAlign.Center) {
        blocks += Block.Qr(data, moduleDots, align)
    }

    /** 1D barcode block. */
    public fun barcode(
        data: String,
        moduleDots: Int = 2,
        heightDots: Int = 80,
        align: TextAlign = TextAlign.Center,
        showText: Boolean = true,
    ) {
        blocks += Block.Barcode(data, moduleDots, heightDots, align, showText)
    }

    /** A flat mixed row. */
    public fun line(gap: Int = 8, build: LineScope.() -> Unit) {
        // The scope starts from defaultStyle and is read only after build returns, so cells and
        // cols hold exactly what the lambda added.
        val scope = LineScope(defaultStyle).apply(build)
        blocks += Block.Line(scope.cells, scope.cols, gap)
    }

    /**
     * Each typed scope's row methods take exactly as many cells as there are columns, so a
     * mismatched row fails to compile; columns keep argument order c1, c2.
     */
    public fun table(c1: Col, c2: Col, gap: Int = 8, build: TableScope2.() -> Unit) {
        val scope = TableScope2().apply(build)
        blocks += Block.Table(listOf(c1, c2), scope.rows, gap)
    }

    public fun table(c1: Col, c2: Col, c3: Col, gap: Int = 8, build: TableScope3.() -> Unit) {
        val scope = TableScope3().apply(build)
        blocks += Block.Table(listOf(c1, c2, c3), scope.rows, gap)
    }

    public fun table(
        c1: Col, c2: Col, c3: Col, c4: Col,
        gap: Int = 8, build: TableScope4.() -> Unit,
    ) {
        val scope = TableScope4().apply(build)
        blocks += Block.Table(listOf(c1, c2, c3, c4), scope.rows, gap)
    }

    public fun table(
        c1: Col, c2: Col, c3: Col, c4: Col, c5: Col,
        gap: Int = 8, build: TableScope5.() -> Unit,
    ) {
        val scope = TableScope5().apply(build)
        blocks += Block.Table(listOf(c1, c2, c3, c4, c5), scope.rows, gap)
    }

    /**
     * Six is the widest fixed overload; wider tables go through the list overload below.
     */
    public fun table(
        c1: Col, c2: Col, c3: Col, c4: Col, c5: Col, c6: Col,
        gap: Int = 8, build: TableScope6.() -> Unit,
    ) {
        val scope = TableScope6().apply(build)
        blocks += Block.Table(listOf(c1, c2, c3, c4, c5, c6), scope.rows, gap)
    }

    /**
     * N-column table from a column list (column count == `cols.size`).
     */
    public fun table(
        cols: List<Col>,
        gap: Int = 8,
        build: DynamicTableScope.() -> Unit,
    ) {
        // Here the column count is a runtime value: a list of seven Col hands 7 to the scope, and
        // cols is stored as given.
        val scope = DynamicTableScope(cols.size).apply(build)
        blocks += Block.Table(cols, scope.rows, gap)
    }

    /**
     * May be called repeatedly; each call snapshots the blocks present at that moment.
     */
    public fun build(): Receipt = Receipt(defaultStyle, blocks.toList(), direction)
}
