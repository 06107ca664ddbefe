CREATE TABLE IF NOT EXISTS UserSessionMaster (nAgId INTEGER, nBranchID INTEGER, nUserId INTEGER);

CREATE TABLE IF NOT EXISTS SchemeMaster (nSchId INTEGER, nEntType INTEGER, cSchCode TEXT, cSchName TEXT);

CREATE TABLE IF NOT EXISTS CodeMaster (nSerialNo INTEGER, nCtgID INTEGER, nCodeId INTEGER, cCodeName TEXT,
    nParentSerialNo INTEGER);

CREATE TABLE IF NOT EXISTS CustomerMaster (nCustId INTEGER, cFName TEXT, cLName TEXT, cFatherName TEXT, dDob TEXT,
    nAge INTEGER, cGender TEXT, cAddress TEXT, nStateId INTEGER, nDistrictId INTEGER, nCityId INTEGER, cPIN TEXT,
    cPhone TEXT, nBranchId INTEGER, nMemberShipNo INTEGER, cMaritalStatus TEXT, nIdProofId INTEGER,
    cIdProofValue TEXT, nAddProofId INTEGER, cAddProofValue TEXT, cNomineeName TEXT, nNomineeRelation INTEGER,
    nNomineeAge INTEGER, cNomineeAddress TEXT, cMemberType TEXT, cPan TEXT, cFlag TEXT);

CREATE TABLE IF NOT EXISTS AccountMaster (nAcID INTEGER, nCustID INTEGER, cAccCode TEXT, dOpeningDate TEXT,
    cAcStatus TEXT, nBranchID INTEGER, nSchID INTEGER, nHolderTYpe INTEGER, cLinkAcNo TEXT, nAgentId INTEGER,
    nAgentLevelId INTEGER, AgentPath TEXT, cPRDMode TEXT, dDateofEffect TEXT, dEnddt TEXT, dFirstEmidt TEXT,
    nEmi REAL, nPRD INTEGER, nPrincipalAmt REAL, nCurBal REAL, cFlag TEXT, nColAgentId INTEGER, Totalcredit REAL,
    Instmode TEXT, OldAccount TEXT, Plancode TEXT, cIsSync TEXT, dlastvrdt TEXT, Penalty REAL, EntType INTEGER,
    dlastvrupdate TEXT);

CREATE TABLE IF NOT EXISTS TransactionMaster (nRecordid INTEGER PRIMARY KEY AUTOINCREMENT, nAcId INTEGER,
    dVrDate TEXT, nVrNo INTEGER, nCrAmt REAL, nDrAmt REAL, nPaneltyAmt REAL, nDocType INTEGER, nAmtType INTEGER,
    dCreateDate TEXT, cFlag TEXT, cScrollMode TEXT, cIsSync TEXT DEFAULT 'N');

CREATE TABLE IF NOT EXISTS CustomerMasterNew (nCustId INTEGER, cFName TEXT, cLName TEXT, cFatherName TEXT,
    dDob TEXT, nAge INTEGER, cGender TEXT, cAddress TEXT, nStateId INTEGER, nDistrictId INTEGER, nCityId INTEGER,
    cPIN TEXT, cPhone TEXT, nBranchId INTEGER, nMemberShipNo INTEGER, cMaritalStatus TEXT, nIdProofId INTEGER,
    cIdProofValue TEXT, nAddProofId INTEGER, cAddProofValue TEXT, cNomineeName TEXT, nNomineeRelation INTEGER,
    nNomineeAge INTEGER, cNomineeAddress TEXT, cMemberType TEXT, cPan TEXT, cFlag TEXT, dCreatedate TEXT,
    cRel TEXT, nShareAmt REAL, nAdmissionFees REAL, nMembershipFees REAL, cCustType TEXT,
    cIsSync TEXT DEFAULT 'N');

CREATE TABLE IF NOT EXISTS AccountMasterNew (nId INTEGER PRIMARY KEY AUTOINCREMENT, nColAgentId INTEGER,
    nAcID INTEGER, nCustID INTEGER, cAccCode TEXT, dOpeningDate TEXT, cAcStatus TEXT, nBranchID INTEGER,
    nSchID INTEGER, nHolderTYpe INTEGER, cLinkAcNo TEXT, nAgentId INTEGER, nAgentLevelId INTEGER, AgentPath TEXT,
    cPRDMode TEXT, dDateofEffect TEXT, dEnddt TEXT, dFirstEmidt TEXT, nEmi REAL, nPRD INTEGER,
    nPrincipalAmt REAL, nCurBal REAL, Totalcredit REAL, iIntRate REAL, nMaturityAmt REAL, cNomineeName TEXT,
    nNomineeRelation INTEGER, nNomineeAge INTEGER, cNomineeAddress TEXT, cMinorName TEXT, nColGroup INTEGER,
    cAcType TEXT, cFlag TEXT, nAdditionalAmt REAL, nMeetingPlace INTEGER, cIsSync TEXT DEFAULT 'N');
