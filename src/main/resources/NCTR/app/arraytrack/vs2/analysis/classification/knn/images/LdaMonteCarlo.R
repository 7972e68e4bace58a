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
# Monte Carlo cross validation: runs times, nT random samples are predicted from the others.
# First the ids (1-based) of the tested samples, one column per run.
d <- readData(rows, cols); cl <- d[, 1]; x <- d[, -1, drop=FALSE]; nc <- max(cl)
set.seed(seed)
ids <- matrix(0L, nT, runs); pre <- matrix(0L, nT, runs); cm <- matrix(0L, nc, nc)
for (r in 1:runs) {
  test <- sample(rows, nT)
  fitr <- ldaFit(x[-test, , drop=FALSE], cl[-test])
  p <- ldaPredict(fitr, x[test, , drop=FALSE])
  ids[, r] <- test; pre[, r] <- p
  cm <- cm + conf(cl[test], p, nc)
}
wr(ids)
wr(pre)
wr(cm)
fit <- ldaFit(x, cl)
wr(matrix(ldaPredict(fit, x), ncol=1))
save(fit, file="ldaModel.RData")
