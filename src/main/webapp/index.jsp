Sessions of this web application are recorded in BUS_SIM_STAT_SESSION.
