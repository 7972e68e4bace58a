/*
 * Keys for SNP import settings, each supplying a prompt through getTitle(op). Keys with an empty
 * prompt, such as the file paths, user name and experiment id, carry values without asking a
 * question. Four genotype keys test op, where 0 picks one orientation's wording and any other
 * value picks the other; the remaining keys ignore op.
 */
package NCTR.app.arraytrack.vs2.SNP;

public enum SNP_CONFIG_KEYS
{
	UserName{String getTitle(int op){return "";}}, // logged in user name
	ExpID{String getTitle(int op){return "";}}, // current loaded experiment
	// SNP Panel
	SNP_Panel_FilePath{String getTitle(int op){return "";}}, SNP_Panel_Header_Row{String getTitle(int op){return "Is there a header row? If yes, specify its row number: ";}}, 
	SNP_Panel_DataStarting_Row{String getTitle(int op){return "Specify data starting row (the default is 1): ";}},
	SNP_Panel_SNPIdentifier_Col{String getTitle(int op){return "Specify SNP Identifier column (required): ";}}, 
	SNP_Panel_SNPGeneticMap_Col{String getTitle(int op){return "Specify SNP Genetic Map column (the default is missing): ";}},
	SNP_Panel_SNPChromosomePos_Col{String getTitle(int op){return "Specify SNP Chromosome Position column (required): ";}}, 
	SNP_Panel_SNPChromosome_Col{String getTitle(int op){return "Specify SNP Chromosome column (required): ";}},
	// Phenotypes
	Phenotypes_FilePath{String getTitle(int op){return "";}}, 
	Phenotypes_Header_Row{String getTitle(int op){return "Is there a header row? If yes, specify its row number: ";}}, 
	Phenotypes_DataStarting_Row{String getTitle(int op){return "Specify data starting row (the default is 1): ";}},
	Phenotypes_PhenotypeDataStarting_Col{String getTitle(int op){return "Specify Phenotype Data starting column (required): ";}}, 
	Phenotypes_SubjectIdentifier_Col{String getTitle(int op){return "Specify Subject Identifier column (required): ";}},
	Phenotypes_FamilyID_Col{String getTitle(int op){return "Is there a Family ID column? If yes, specify its column number: ";}}, 
	Phenotypes_FatherID_Col{String getTitle(int op){return "Is there a Father ID column? If yes, specify its column number: ";}},
	Phenotypes_MotherID_Col{String getTitle(int op){return "Is there a Mother ID column? If yes, specify its column number: ";}}, 
	Phenotypes_Sex_Col{String getTitle(int op){return "Is there a Sex column? If yes, specify its column number: ";}},
	// Genotype
	Genotypes_FilePath{String getTitle(int op){return "";}}, 
	/**
	 * op 0 gives "Samples at Rows" and any other value "Samples at Columns"; the ColRow keys below
	 * take the same op to choose column or row wording.
	 */
	Genotypes_SampleAtRowsOrCols{String getTitle(int op){if(op==0)return "Samples at Rows";return "Samples at Columns";}},
	/**
	 * These two ignore op and always ask about rows, even when samples are at columns.
	 */
	Genotypes_Header_RowCol{String getTitle(int op){return "Is there a header row? If yes, specify its row number: ";}}, 
	Genotypes_DataStarting_RowCol{String getTitle(int op){return "Specify data starting row (the default is 1): ";}},
	Genotypes_GenotypeDataStarting_ColRow{String getTitle(int op){if(op==0)return "Specify Genotype Data starting column (required): ";return "Specify Genotype Data starting row (required): ";}}, 
	Genotypes_SubjectIdentifier_ColRow{String getTitle(int op){if(op==0)return "Specify Subject Identifier column (required): ";return "Specify Subject Identifier row (required): ";}},
	Genotypes_FamilyID_ColRow{String getTitle(int op){if(op==0)return "Is there a Family ID column? If yes, specify its column number: ";return "Is there a Family ID row? If yes, specify its row number: ";}}, 
	/**
	 * The semicolon ends the constant list so that the abstract method can follow.
	 */
	;
	/**
	 * Abstract, so every constant must give its own body; package-private, so only classes in this
	 * package can call it.
	 */
	abstract String getTitle(int op);
}
