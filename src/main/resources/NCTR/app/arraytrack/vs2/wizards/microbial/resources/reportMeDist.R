# Helpers of Reports.R and ECID_Report.Rmd.

# The probe set id column of an exported data file, else NULL (rows are then matched by position).
probeSetIds <- function(d) {
  if ("GEN_ID_MFR" %in% names(d)) d[["GEN_ID_MFR"]] else NULL
}

# Expression columns: the numeric columns of an exported data file (log2 intensities).
exprColumns <- function(d) {
  names(d)[sapply(d, is.numeric)]
}

# Mean Euclidean distance per probe set between every query sample and every reference sample,
# over the probe sets measured in both. One row per query sample, one column per reference sample.
reportMeDist <- function(query, reference) {
  q_ids <- probeSetIds(query)
  r_ids <- probeSetIds(reference)
  if (!is.null(q_ids) && !is.null(r_ids)) {
    common <- intersect(q_ids, r_ids)
    query <- query[match(common, q_ids), , drop = FALSE]
    reference <- reference[match(common, r_ids), , drop = FALSE]
  }
  q_cols <- exprColumns(query)
  r_cols <- exprColumns(reference)
  dist <- matrix(NA_real_, nrow = length(q_cols), ncol = length(r_cols), dimnames = list(q_cols, r_cols))
  for (q in q_cols) {
    for (r in r_cols) {
      ok <- is.finite(query[[q]]) & is.finite(reference[[r]])
      if (any(ok)) dist[q, r] <- sqrt(sum((query[[q]][ok] - reference[[r]][ok])^2)) / sum(ok)
    }
  }
  dist
}

# One table per query sample: the reference samples from nearest to farthest, and the probe sets
# that differ most from the nearest reference, annotated from the lookup key.
writeECIDReport <- function(dist, query, reference, lookup, file) {
  html <- c("<html><head><title>ECID Report</title>",
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"style1.css\"></head><body>",
            "<h1>ECID Report</h1>",
            paste0("<p>", nrow(dist), " query sample(s) compared with ", ncol(dist), " reference sample(s).</p>"))
  for (q in rownames(dist)) {
    d <- sort(dist[q, ], na.last = TRUE)
    html <- c(html, paste0("<h2>", q, "</h2>"), "<table><tr><th>Reference sample</th><th>Mean distance</th></tr>",
              paste0("<tr><td>", names(d), "</td><td>", formatC(d, format = "f", digits = 4), "</td></tr>"),
              "</table>")
    nearest <- names(d)[1]
    q_ids <- probeSetIds(query)
    if (!is.na(d[1]) && !is.null(q_ids)) {
      r_vals <- reference[[nearest]][match(q_ids, probeSetIds(reference))]
      diff <- query[[q]] - r_vals
      top <- head(order(-abs(diff)), 10)
      top <- top[is.finite(diff[top])]
      annot <- if (ncol(lookup) > 1) lookup[[2]][match(q_ids[top], lookup[[1]])] else rep(NA, length(top))
      html <- c(html, paste0("<p>Probe sets differing most from ", nearest, ":</p>"),
                "<table><tr><th>Probe set</th><th>Annotation</th><th>Difference (log2)</th></tr>",
                paste0("<tr><td>", q_ids[top], "</td><td>", ifelse(is.na(annot), "", annot), "</td><td>",
                       formatC(diff[top], format = "f", digits = 4), "</td></tr>"),
                "</table>")
    }
  }
  writeLines(c(html, "</body></html>"), file)
}
