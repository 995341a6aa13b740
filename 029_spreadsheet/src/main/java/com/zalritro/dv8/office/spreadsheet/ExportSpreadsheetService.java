/*
 * Turns a dependency matrix into an XSSF workbook with one sheet: numbered item labels, matrix
 * cells, and thin borders around each cluster. The clustering entry point reclusters the matrix
 * through the injected recluster service and turns the cluster hierarchy into a tree of item-index
 * intervals with TreeModelBuilder; with no clustering the tree is a single interval over all
 * items. The second entry point lays out labels and the diagonal, draws every tree node as a
 * square bounding box through StyleUtils, and last writes each cell's filtered dependencies as
 * text. Sixteen border styles, one per combination of sides, are created once per workbook and
 * shared by all the drawing calls.
 */
package com.zalritro.dv8.office.spreadsheet;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.traversal.ClusterTraversal;
import com.zalritro.dv8.cluster.traversal.ClusterTraversalVisitor;
import com.zalritro.dv8.cluster.traversal.TraversalVisitResult;
import com.zalritro.dv8.core.DependencyMatrixReclusterService;
import com.zalritro.dv8.geom.BoundingBox;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;
import com.zalritro.dv8.util.IntegerInterval;
import com.zalritro.dv8.util.TreeNode;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.stack.TIntStack;
import gnu.trove.stack.array.TIntArrayStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.office")
public class ExportSpreadsheetService {

	/**
	 * Must be set through setReclusterService before process is called with a non-null clustering,
	 * because getReclusterMatrix calls it without a check.
	 */
	private DependencyMatrixReclusterService<String> reclusterService;

	public void setReclusterService(
			DependencyMatrixReclusterService<String> reclusterService) {
		this.reclusterService = reclusterService;
	}

	/**
	 * Every dependency type present in the matrix is selected, so this overload writes all
	 * dependencies and filters none out.
	 */
	public XSSFWorkbook process(DependencyMatrix<String> depMatrix,
			Clustering root, boolean detail, boolean hTriangle) {
		DependencyMatrix<String> matrix = depMatrix;
		// Without a clustering the whole matrix is one group, so only the outer border box is
		// drawn.
		TreeNode<IntegerInterval> clusterTreeModel = new TreeNode<>(
				new IntegerInterval(0, depMatrix.getSize()));

		if (root != null) {
			// The matrix is reordered to match the clustering so that the tree intervals below
			// refer to the same item order as the rows and columns.
			matrix = this.getReclusterMatrix(depMatrix, root);
			clusterTreeModel = this.getClusterTreeModel(root);
		}

		Set<DependencyType> depTypes = new HashSet<>(
				matrix.getDependencyTypes());

		return this.process(matrix, clusterTreeModel, detail, hTriangle,
				depTypes);
	}

	public XSSFWorkbook process(DependencyMatrix<String> matrix,
			TreeNode<IntegerInterval> clusterTreeModel, boolean detail,
			boolean hTriangle, Set<DependencyType> selectedTypes) {
		// Create an new empty workbook
		XSSFWorkbook workbook = new XSSFWorkbook();

		// Create an empty sheet
		XSSFSheet sheet = workbook.createSheet("sheet1");

		// Create a map of all items
		List<String> allItems = matrix.getVariables();
		// Maps each variable name to its position, which is both its matrix row and its matrix
		// column.
		TObjectIntMap<String> itemsMap = new TObjectIntHashMap<>();

		for (int i = 0; i < allItems.size(); i++) {
			itemsMap.put(allItems.get(i), i);
		}

		// Create all possible border styles
		Map<String, XSSFCellStyle> borderStyles = new HashMap<>();

		// Codes run from "0000" to "1111", so every combination of top, right, bottom and left
		// borders exists. For example, i = 5 gives "101", padded to "0101", which means right and
		// left.
		for (int i = 0; i < NUM_BORDERSTYLE; i++) {
			String code = StringUtils.leftPad(Integer.toBinaryString(i),
					BorderStyleCodeSize, '0');
			borderStyles.put(code, createBorderStyle(workbook, code));
		}

		// Draw labels
		StyleUtils.drawLabels(allItems, sheet);

		// Draw diagonal cells
		StyleUtils.drawDiagonalCells(allItems, sheet);

		List<BoundingBox> boxes = new ArrayList<>();
		// The boxes come out in pre-order, parents before children, so a child's border style
		// replaces the parent's on any cell they share.
		this.getBoundingBoxes(clusterTreeModel, boxes);

		// Draw cell groups
		for (int i = 0; i < boxes.size(); i++) {
			StyleUtils.drawGroupCells(boxes.get(i), sheet, borderStyles);
		}

		// Runs after the borders, so the dependency text lands in cells that may already carry a
		// border style.
		populateDependencies(matrix, sheet, itemsMap, detail, hTriangle,
				selectedTypes);

		return workbook;
	}

	/**
	 * Character positions in the code mean top, right, bottom and left. "1001", for example, gives
	 * top and left borders, which is the top-left corner of a box.
	 */
	private static XSSFCellStyle createBorderStyle(XSSFWorkbook workbook,
			String code) {
		XSSFCellStyle style = workbook.createCellStyle();

		if (code.charAt(0) == '1') {
			style.setBorderTop(BorderStyle.THIN);
		}

		if (code.charAt(1) == '1') {
			style.setBorderRight(BorderStyle.THIN);
		}

		if (code.charAt(2) == '1') {
			style.setBorderBottom(BorderStyle.THIN);
		}

		if (code.charAt(code.length() - 1) == '1') {
			style.setBorderLeft(BorderStyle.THIN);
		}
		return style;
	}

	private static final int NUM_BORDERSTYLE = 16;
	private static final int BorderStyleCodeSize = 4;

	/**
	 * Each interval [start, end) becomes a square box on the diagonal at (start, start) with side
	 * end - start. For example, [2, 5) gives a 3-wide box at row 2, column 2. A box that the list
	 * already contains is not added again.
	 */
	private void getBoundingBoxes(TreeNode<IntegerInterval> treeNode,
			List<BoundingBox> boxes) {
		Iterator<TreeNode<IntegerInterval>> iter = treeNode.iterator();

		int start = treeNode.getValue().getStart();
		int width = treeNode.getValue().getEnd() - start;
		BoundingBox box = new BoundingBox(start, start, width, width);

		if (!boxes.contains(box)) {
			boxes.add(box);
		}

		while (iter.hasNext()) {
			this.getBoundingBoxes(iter.next(), boxes);
		}
	}

	private static void populateDependencies(
			DependencyMatrix<String> depMatrix, XSSFSheet sheet,
			TObjectIntMap<String> itemsMap, boolean detail, boolean hTriangle,
			Set<DependencyType> selectedTypes) {
		List<List<Dependency<String>>> allDependencies = depMatrix
				.getAllDependencies();

		// Each inner list is treated as one cell. The source and target of its first kept
		// dependency fix the row and the column for the whole list.
		for (List<Dependency<String>> deps : allDependencies) {
			List<Dependency<String>> filtered = new ArrayList<>();

			for (Dependency<String> dep : deps) {
				if (selectedTypes.contains(dep.getType())) {
					filtered.add(dep);
				}
			}

			if (!filtered.isEmpty()) {
				String src = filtered.get(0).getSource();
				String dest = filtered.get(0).getTarget();

				int row = itemsMap.get(src);
				int col = itemsMap.get(dest);

				String cellValue = createCellValue(filtered, row, col, detail,
						hTriangle);

				// An empty value means nothing survived the filtering in createCellValue, so the
				// cell is left untouched.
				if (cellValue.length() > 0) {
					// The offsets skip the header row, and the index and name columns.
					int rIndex = row + StyleUtils.ROW_OFFSET;
					int cIndex = col + StyleUtils.COL_OFFSET;
					XSSFCell cell = SpreadsheetUtils.cellInRow(sheet.getRow(rIndex),
							cIndex);
					cell.setCellValue(cellValue);
				}
			}
		}
	}

	/**
	 * Non-historical entries come first as the type name, with ":weight" added only when the
	 * weight is above 1. Historical weights follow as bare integers, truncated by the cast. For
	 * example, a weight-3 and a weight-1 dependency plus a historical 4.7 below the diagonal give
	 * "Name3:3,Name1,4".
	 */
	private static String createCellValue(List<Dependency<String>> deps,
			int row, int col, boolean detail, boolean hTriangle) {
		List<String> list = new ArrayList<>();
		List<String> history = new ArrayList<>();

		for (Dependency<String> dep : deps) {
			if (DependencyTypeFamily.isHistorical(dep.getType())) {
				String weightStr = new StringBuilder().append((int) dep.getWeight()).toString();

				// With hTriangle set, historical weights appear only below the diagonal (row >
				// col), so each pair shows its history once.
				if (hTriangle) {
					if (row > col) {
						history.add(weightStr);
					}
				} else {
					history.add(weightStr);
				}
			} else {
				String weightStr = "";

				if (dep.getWeight() > 1) {
					weightStr = new StringBuilder().append(":").append((int) dep.getWeight()).toString();
				}

				list.add(dep.getType().getName() + weightStr);
			}
		}

		list.addAll(history);

		if (list.size() == 0) {
			return "";
		}

		// In summary mode any non-empty cell becomes a single "x".
		if (!detail && list.size() > 0) {
			return "x";
		}

		StringBuilder cellValue = new StringBuilder();

		for (int i = 0; i < list.size(); i++) {
			cellValue.append(list.get(i));

			if (i != list.size() - 1) {
				cellValue.append(",");
			}
		}
		return cellValue.toString();
	}

	private DependencyMatrix<String> getReclusterMatrix(
			DependencyMatrix<String> depMatrix, Clustering clsx) {
		List<ClusterGroup> collapsed = new ArrayList<>();
		// A fresh empty list is passed for the collapsed groups, so no group is collapsed.
		return this.reclusterService.process(
				depMatrix, clsx, collapsed);
	}

	private TreeNode<IntegerInterval> getClusterTreeModel(Clustering clsx) {
		ClusterTraversal traversal = new ClusterTraversal();
		TreeModelBuilder builder = new TreeModelBuilder();
		// The traversal drives the builder's enter, exit and visit callbacks. Afterwards the root
		// node is the only node left on the builder's stack.
		traversal.traverse(clsx, builder);
		return builder.getResult();
	}

	/**
	 * Relies on enter and exit calls for groups nesting properly. Each group's interval spans the
	 * items visited between its enter and its exit.
	 */
	static class TreeModelBuilder implements ClusterTraversalVisitor {
		/**
		 * Nodes still open. The root is at the bottom, and finished groups are popped off and
		 * attached to the node below them.
		 */
		private Stack<TreeNode<IntegerInterval>> context = new Stack<>();
		/**
		 * Holds the item count at each group's entry, which becomes the start of that group's
		 * interval.
		 */
		private TIntStack indexStack = new TIntArrayStack();
		/**
		 * Number of items visited so far, which is the position of the next item in the matrix
		 * order.
		 */
		private int index;

		TreeNode<IntegerInterval> getResult() {
			return this.context.peek();
		}

		@Override
		public TraversalVisitResult visitEnter(Clustering root) {
			this.indexStack.push(0);
			this.context.push(new TreeNode<IntegerInterval>(null));
			return TraversalVisitResult.CONTINUE;
		}

		@Override
		public void visitExit(Clustering root) {
			TreeNode<IntegerInterval> node = this.context.peek();
			// The root is peeked, not popped, so getResult can still return it after the
			// traversal.
			node.setValue(new IntegerInterval(0, this.index));
		}

		@Override
		public TraversalVisitResult visitEnter(ClusterGroup group) {
			this.indexStack.push(this.index);
			TreeNode<IntegerInterval> item = new TreeNode<IntegerInterval>(null);
			item.setDepth(group.getDepth());
			this.context.push(item);
			return TraversalVisitResult.CONTINUE;
		}

		@Override
		public TraversalVisitResult visitExit(ClusterGroup group) {
			TreeNode<IntegerInterval> node = this.context.pop();
			// For example, two items followed by a group holding one item give that group [2, 3).
			node.setValue(new IntegerInterval(this.indexStack.pop(), this.index));
			this.context.peek().add(node);
			return TraversalVisitResult.CONTINUE;
		}

		@Override
		public TraversalVisitResult visit(ClusterItem item) {
			this.index++;
			return TraversalVisitResult.CONTINUE;
		}
	}
}
