package ru.pelrotix.TrainingNote.tasks.excel;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.biff.DisplayFormat;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.DateFormat;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import ru.pelrotix.TrainingNote.utils.AppFileUtils;

/**
 * Template for .xls reports. Base header, sheet header, body and base footer are written in that
 * order on sheet 0. Each step returns the row index the next step starts from.
 */
public abstract class ExcelAsyncReportBase extends AsyncTask<Void, Void, File> {
	public static final String REPO_EXTENSION = ".xls";

	public static final BorderLineStyle DEFAULT_LINE_STYLE = BorderLineStyle.THIN;

	protected final Context mContext;
	protected final String mUser;
	protected final boolean isVertical;

	protected final WritableCellFormat mHeaderFormat;
	protected final WritableCellFormat mNumberCellFormat;
	protected final WritableCellFormat mDateCellFormat;
	protected final WritableCellFormat mTimeCellFormat;
	protected final WritableCellFormat mTitleCellFormat;

	public ExcelAsyncReportBase(
			Context context,
			String user,
			boolean isVertical
	) {
		mContext = context;
		mUser = user;
		this.isVertical = isVertical;

		// Init format
		WritableFont arial14pt = new WritableFont(WritableFont.ARIAL, 14,
				WritableFont.BOLD);
		mHeaderFormat = new WritableCellFormat(arial14pt);
		DisplayFormat numberFormat = new NumberFormat("#,##0.00");
		mNumberCellFormat = new WritableCellFormat(numberFormat);
		mDateCellFormat = new WritableCellFormat(new DateFormat("dd.mm.yyyy"));
		mTimeCellFormat = new WritableCellFormat(new DateFormat("HH:mm"));

		mTitleCellFormat = new WritableCellFormat();
		// A failure here is only logged, and title cells then have no border.
		try {
			mTitleCellFormat.setBorder(Border.ALL, DEFAULT_LINE_STYLE);
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected File doInBackground(Void... params) {
		// Create workbook
		File reportFile = getReportFile();
		WorkbookSettings wbSettings = new WorkbookSettings();
		wbSettings.setLocale(getLocale());

		WritableWorkbook workbook;
		try {
			// The task result is null when the workbook cannot be created, written or closed.
			workbook = Workbook.createWorkbook(reportFile, wbSettings);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Work
		fillReportWorkbook(workbook);

		// write to disk
		try {
			// A write or close failure leaves the file incomplete, so no file is returned.
			workbook.write();
		} catch (IOException e) {
			e.printStackTrace();
			reportFile = null;
		}

		// close stream
		try {
			// Close runs after write so the workbook data is flushed and the file released.
			workbook.close();
		} catch (IOException | WriteException e) {
			e.printStackTrace();
			reportFile = null;
		}

		return reportFile;
	}

	protected void fillReportWorkbook(WritableWorkbook workbook) {
		// Create default sheet
		workbook.createSheet(getSheetName(), 0);
		// Index 0 is the sheet created on the line above.
		WritableSheet sheet = workbook.getSheet(0);

		// Fill base header
		int startIndex = 0;
		// If the base header throws, the sheet content starts at row 0.
		try {
			startIndex = createBaseHeader(sheet);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		// Fill sheet
		int endIndex = fillSheet(sheet, startIndex, 0);

		// Fill base footer
		try {
			// The footer starts at whatever index the sheet steps returned.
			createBaseFooter(sheet, endIndex);
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each step receives the index returned by the previous one. A step that throws leaves the
	 * index unchanged, so the next step writes at the same position.
	 */
	protected int fillSheet(WritableSheet sheet, int startIndex, int sheetIndex) {
		// Fill sheet header
		try {
			startIndex = fillSheetHeader(sheet, startIndex, sheetIndex);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		// Fill sheet body
		try {
			startIndex = fillSheetBody(sheet, startIndex, sheetIndex);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		return startIndex;
	}

	/**
	 * Заполняет заголовок файла. Позиция указана от 0.
	 */
	protected int createBaseHeader(WritableSheet sheet) throws WriteException {
		return 0;
	}

	/**
	 * Заполняет footer отчета. Позиция указана от 0.
	 */
	protected int createBaseFooter(WritableSheet sheet, int startIndex) throws WriteException {
		return 0;
	}

	// --------------------------- PROTECTED METHODS: HELPERS ---------------------------

	/**
	 * Возвращает фйал, в который будет записан репорт
	 */
	protected File getReportFile() {
		// The mkdirs result is ignored. If the folder is missing, createWorkbook fails and the
		// task returns null.
		File reportsFolder = new File(AppFileUtils.getReportsFolder());
		//noinspection ResultOfMethodCallIgnored
		reportsFolder.mkdirs();
		// Name is prefix + unique part + ".xls". The default prefix is empty.
		File reportFile = new File(reportsFolder, getRepoFileNamePrefix()
				+ AppFileUtils.getUniqueFileName() + REPO_EXTENSION);
		return reportFile;
	}

	/**
	 * Возвращает строку, с которой будет начинаться имя файла
	 */
	protected String getRepoFileNamePrefix() {
		return "";
	}

	/**
	 * Возвращает имя sheet excel файла
	 */
	protected String getSheetName() {
		return "Report";
	}

	/**
	 * Возвращает локаль, которая будет использоваться для сохранения
	 */
	protected Locale getLocale() {
		// Passed to WorkbookSettings for the created workbook.
		return new Locale("en", "EN");
	}

	// --------------------------- PROTECTED METHODS ---------------------------

	protected WritableCell borderCell(WritableCell cell, Border border) {
		return borderCell(cell, border, DEFAULT_LINE_STYLE);
	}

	protected WritableCell borderCell(WritableCell cell, Border border, BorderLineStyle lineStyle) {
		try {
			// Works on a copy of the cell's format, so other cells sharing the original format are
			// unaffected. Earlier borders carry over into the copy. The cast requires the cell
			// format to be a WritableCellFormat.
			WritableCellFormat borderedFormat = new WritableCellFormat(
					(WritableCellFormat) cell.getCellFormat()
			);
			borderedFormat.setBorder(border, lineStyle);
			cell.setCellFormat(borderedFormat);
		} catch (WriteException e) {
			e.printStackTrace();
		}

		return cell;
	}

	protected WritableCell allignCenter(WritableCell cell) {
		// Unlike borderCell, this changes the cell's current format in place. Every cell sharing
		// that format object is realigned too.
		try {
			((WritableCellFormat) cell.getCellFormat()).setAlignment(Alignment.CENTRE);
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return cell;
	}

	protected WritableCell allignAllCenter(WritableCell cell) {
		// Also changes the shared format in place. Wrapping is switched on together with centring.
		try {
			((WritableCellFormat) cell.getCellFormat()).setAlignment(Alignment.CENTRE);
			((WritableCellFormat) cell.getCellFormat()).setVerticalAlignment(VerticalAlignment.CENTRE);
			((WritableCellFormat) cell.getCellFormat()).setWrap(true);
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return cell;
	}

	/**
	 * Addes border to cell block
	 *
	 * @param col1 col of first cell
	 * @param row1 row of first cell
	 * @param col2 col of second cell
	 * @param row2 row of second cell
	 */
	protected void borderCells(Sheet sheet, int col1, int row1, int col2, int row2) {
		borderCells(sheet, col1, row1, col2, row2, DEFAULT_LINE_STYLE);
	}

	/**
	 * Addes border to cell block
	 *
	 * @param col1 col of first cell
	 * @param row1 row of first cell
	 * @param col2 col of second cell
	 * @param row2 row of second cell
	 */
	protected void borderCells(Sheet sheet, int col1, int row1, int col2, int row2, BorderLineStyle lineStyle) {
		// Corner cells get two borders, e.g. the top-left gets TOP then LEFT. Because borderCell
		// copies the format, the first border is kept. All edge cells must be writable cells.
		// An empty block (an exercise with no sets: the end is before the start) has no cells.
		if (col1 > col2 || row1 > row2) {
			return;
		}
		for (int i = col1; i <= col2; i++) {
			borderCell((WritableCell) sheet.getCell(i, row1), Border.TOP, lineStyle);
			borderCell((WritableCell) sheet.getCell(i, row2), Border.BOTTOM, lineStyle);
		}
		for (int i = row1; i <= row2; i++) {
			borderCell((WritableCell) sheet.getCell(col1, i), Border.LEFT, lineStyle);
			borderCell((WritableCell) sheet.getCell(col2, i), Border.RIGHT, lineStyle);
		}
	}

	protected static double roundValue(double value) {
		// Keeps three decimals, e.g. 12.34567 * 1000 = 12345.67, rounded to 12346, giving 12.346.
		long multValue = Math.round(value * 1000);
		return multValue / 1000d;
	}

	/**
	 * Returns the index handed to the next step.
	 */
	protected abstract int fillSheetBody(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex
	) throws WriteException;

	protected abstract int fillSheetHeader(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex
	) throws WriteException;
}
