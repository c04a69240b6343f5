-- Schema and sample data of the r2 MySQL database (the server runs with lower_case_table_names=1).

CREATE TABLE R2User (
  UserID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Email VARCHAR(100) NOT NULL UNIQUE,
  Password VARCHAR(100) NOT NULL,
  FirstName VARCHAR(50) NOT NULL,
  LastName VARCHAR(50) NOT NULL
);

CREATE TABLE R2Category (
  CategoryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CategoryName VARCHAR(50) NOT NULL
);

CREATE TABLE R2Merchant (
  MerchantID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  MerchantName VARCHAR(100) NOT NULL,
  CategoryID INT NOT NULL,
  Address1 VARCHAR(100) NOT NULL DEFAULT '',
  Address2 VARCHAR(100) NOT NULL DEFAULT '',
  City VARCHAR(50) NOT NULL DEFAULT '',
  State VARCHAR(20) NOT NULL DEFAULT '',
  Zip VARCHAR(10) NOT NULL DEFAULT '',
  Phone VARCHAR(20) NOT NULL DEFAULT ''
);

CREATE TABLE R2Card (
  CardID VARCHAR(20) NOT NULL,
  UserID INT NOT NULL,
  PRIMARY KEY (CardID, UserID)
);

CREATE TABLE R2Receipt (
  ReceiptID INT NOT NULL,
  UserID INT NOT NULL,
  CardID VARCHAR(20) NOT NULL,
  MerchantID INT NOT NULL,
  PurchaseDate DATE NOT NULL,
  img VARCHAR(255) NOT NULL DEFAULT './receiptsImgs/no_photo.jpg',
  PRIMARY KEY (ReceiptID, UserID)
);

CREATE TABLE R2LineItem (
  ReceiptID INT NOT NULL,
  UserID INT NOT NULL,
  ItemName VARCHAR(100) NOT NULL,
  ItemPrice DECIMAL(10,2) NOT NULL,
  ItemQty INT NOT NULL,
  ItemTaxRate DECIMAL(6,4) NOT NULL
);

INSERT INTO R2Category(CategoryID, CategoryName) VALUES
  (1, 'Groceries'), (2, 'Electronics'), (3, 'Restaurants'), (4, 'Gas');

INSERT INTO R2Merchant(MerchantID, MerchantName, CategoryID, Address1, Address2, City, State, Zip, Phone) VALUES
  (1, 'Walmart', 1, '100 Main St', '', 'Springfield', 'IL', '62701', '555-0101'),
  (2, 'Best Buy', 2, '200 Oak Ave', 'Suite 5', 'Springfield', 'IL', '62702', '555-0102'),
  (3, 'Olive Garden', 3, '300 Elm St', '', 'Springfield', 'IL', '62703', '555-0103'),
  (4, 'Shell', 4, '400 Pine Rd', '', 'Springfield', 'IL', '62704', '555-0104');

INSERT INTO R2User(UserID, Email, Password, FirstName, LastName) VALUES
  (1, 'jane.doe@mail.example', 'jane123', 'Jane', 'Doe'),
  (2, 'john.roe@mail.example', 'john123', 'John', 'Roe');

INSERT INTO R2Card(CardID, UserID) VALUES
  ('4111111111111111', 1), ('5500000000000004', 1), ('340000000000009', 2);

-- each user has receipts in a ReceiptID range of their own
INSERT INTO R2Receipt(ReceiptID, UserID, CardID, MerchantID, PurchaseDate, img) VALUES
  (451, 1, '4111111111111111', 1, '2025-03-14', './receiptsImgs/no_photo.jpg'),
  (452, 1, '5500000000000004', 2, '2025-11-02', './receiptsImgs/no_photo.jpg'),
  (453, 1, '4111111111111111', 3, '2026-01-20', './receiptsImgs/no_photo.jpg'),
  (454, 1, '4111111111111111', 1, '2026-02-08', './receiptsImgs/no_photo.jpg'),
  (455, 1, '5500000000000004', 4, '2026-06-30', './receiptsImgs/no_photo.jpg'),
  (456, 1, '5500000000000004', 2, '2026-09-12', './receiptsImgs/no_photo.jpg'),
  (101, 2, '340000000000009', 4, '2026-04-04', './receiptsImgs/no_photo.jpg');

INSERT INTO R2LineItem(ReceiptID, UserID, ItemName, ItemPrice, ItemQty, ItemTaxRate) VALUES
  (451, 1, 'Milk', 3.49, 2, 0.0000),
  (451, 1, 'Bread', 2.50, 1, 0.0000),
  (451, 1, 'Detergent', 11.99, 1, 0.0800),
  (452, 1, 'Headphones', 59.99, 1, 0.0800),
  (453, 1, 'Dinner', 42.00, 1, 0.0900),
  (454, 1, 'Eggs', 4.25, 2, 0.0000),
  (454, 1, 'Coffee', 8.99, 1, 0.0000),
  (455, 1, 'Gasoline', 3.65, 12, 0.0000),
  (456, 1, 'HDMI cable', 12.99, 2, 0.0800),
  (101, 2, 'Gasoline', 3.59, 10, 0.0000);
