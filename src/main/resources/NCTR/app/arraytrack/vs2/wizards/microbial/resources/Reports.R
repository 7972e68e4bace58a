# ECID report: compares each query sample (querySamples.txt) with the reference samples
# (referenceSamples.txt), both exported by ArrayTrack into this folder, and writes ECID_Report.html.
# The setwd line is rewritten to the report folder when the resources are copied.
setwd(".")
source("reportMeDist.R")

query <- read.delim("querySamples.txt", check.names = FALSE, stringsAsFactors = FALSE)
reference <- read.delim("referenceSamples.txt", check.names = FALSE, stringsAsFactors = FALSE)
lookup <- read.delim("Annotated-ECID-ProbeSet-Lookup-Key.txt", check.names = FALSE, stringsAsFactors = FALSE)

distances <- reportMeDist(query, reference)
writeECIDReport(distances, query, reference, lookup, "ECID_Report.html")
cat("ECID report written to", file.path(getwd(), "ECID_Report.html"), "\n")
