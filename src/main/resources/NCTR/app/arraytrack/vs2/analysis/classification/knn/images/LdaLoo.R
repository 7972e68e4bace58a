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
# Leave-one-out cross validation, then the fitting of the model on all samples.
d <- readData(rows, cols); cl <- d[, 1]; x <- d[, -1, drop=FALSE]; nc <- max(cl)
cv <- lda(x, grouping=factor(cl), CV=TRUE)
pre <- as.integer(as.character(cv$class))
wr(matrix(pre, ncol=1))
wr(conf(cl, pre, nc))
fit <- ldaFit(x, cl)
wr(matrix(ldaPredict(fit, x), ncol=1))
save(fit, file="ldaModel.RData")
