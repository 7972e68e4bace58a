# Reads training.txt (class id, then the values; tab separated, one sample a line) and
# writes result.txt for the classification tools. The variables used here (rows, cols, ...)
# are set by the lines written before this script.
if (file.exists("result.txt")) invisible(file.remove("result.txt"))
wr <- function(x) write.table(x, "result.txt", sep="\t", row.names=FALSE, col.names=FALSE, quote=FALSE, append=TRUE)
conf <- function(a, p, nc) {
  m <- matrix(0L, nc, nc)
  for (i in seq_along(a)) m[a[i], p[i]] <- m[a[i], p[i]] + 1L
  m
}
readData <- function(n, m) matrix(scan("training.txt", quiet=TRUE, nmax=n*m), nrow=n, ncol=m, byrow=TRUE)

library(MASS)
ldaFit <- function(x, cl) lda(x, grouping=factor(cl))
ldaPredict <- function(fit, test) as.integer(as.character(predict(fit, test)$class))
# Customized validation: the model is fitted on the rows training samples and predicts the
# rowsV validation samples that follow them in training.txt.
d <- readData(rows + rowsV, cols); cl <- d[, 1]; x <- d[, -1, drop=FALSE]; nc <- max(cl)
test <- (rows + 1):(rows + rowsV)
fit <- ldaFit(x[-test, , drop=FALSE], cl[-test])
pre <- ldaPredict(fit, x[test, , drop=FALSE])
wr(matrix(pre, ncol=1))
wr(conf(cl[test], pre, nc))
save(fit, file="ldaModel.RData")
